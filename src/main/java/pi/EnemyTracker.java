/*
 * Tracks scanned enemies, keeps a short history of this robot's own motion, and manages waves for
 * bullets fired by either side so that the targeting object passed in can learn aiming offsets.
 * Each scan updates an Enemy record, infers enemy shots from energy drops, and completes waves of
 * our own bullets that have passed the enemy. Hit and collision events adjust a per-enemy damage
 * tally so that the next scan's energy drop is read correctly. Enemy waves are matched to bullets
 * that hit us or hit our bullets, and prune must be called regularly to drop waves that have left
 * the field.
 */
package pi;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import robocode.AdvancedRobot;
import robocode.Bullet;
import robocode.BulletHitBulletEvent;
import robocode.BulletHitEvent;
import robocode.HitByBulletEvent;
import robocode.HitRobotEvent;
import robocode.RobotDeathEvent;
import robocode.Rules;
import robocode.ScannedRobotEvent;
import robocode.util.Utils;

final class EnemyTracker {
    /**
     * Capacity of the self-history ring buffer; lookups further back than this many recorded ticks
     * return null.
     */
    private static final int ROBOT_HISTORY_SIZE = 128;

    private final AdvancedRobot robot;
    private final KnnTargeting gun;
    private final Map<String, Enemy> enemies = new HashMap<>();
    /**
     * Holds both our waves (enemyShot false) and inferred enemy waves (enemyShot true); each is
     * learned from at most once, then stays until prune removes it.
     */
    private final ArrayList<ShotWave> waves = new ArrayList<>();
    /**
     * Ring buffer: robotHistoryNext is the slot to write next and robotHistoryCount stops growing
     * at the capacity, after which the oldest slot is overwritten.
     */
    private final RobotState[] robotHistory = new RobotState[ROBOT_HISTORY_SIZE];
    private int robotHistoryNext;
    private int robotHistoryCount;

    EnemyTracker(AdvancedRobot robot, KnnTargeting gun) {
        this.robot = robot;
        this.gun = gun;
    }

    /**
     * A second call in the same tick replaces the newest entry instead of adding one, so each tick
     * appears at most once in the history.
     */
    void recordRobotState(long time) {
        int previousIndex = (robotHistoryNext + ROBOT_HISTORY_SIZE - 1) % ROBOT_HISTORY_SIZE;
        if (robotHistoryCount > 0 && robotHistory[previousIndex].time == time) {
            robotHistory[previousIndex] = new RobotState(time, robot.getX(), robot.getY(),
                    robot.getHeadingRadians(), robot.getVelocity());
            return;
        }
        robotHistory[robotHistoryNext] = new RobotState(time, robot.getX(), robot.getY(),
                robot.getHeadingRadians(), robot.getVelocity());
        robotHistoryNext = (robotHistoryNext + 1) % ROBOT_HISTORY_SIZE;
        robotHistoryCount = Math.min(robotHistoryCount + 1, ROBOT_HISTORY_SIZE);
    }

    /**
     * Finds the nearest stored states at or before and at or after the given time by scanning
     * every slot, since the ring order is not sorted from index zero, and blends them linearly.
     */
    private RobotState robotStateAt(long time) {
        RobotState before = null;
        RobotState after = null;
        for (RobotState state : robotHistory) {
            if (state == null) {
                continue;
            }
            if (state.time <= time && (before == null || state.time > before.time)) {
                before = state;
            }
            if (state.time >= time && (after == null || state.time < after.time)) {
                after = state;
            }
        }
        // A time before the oldest or after the newest recorded tick cannot be bracketed, so the
        // result is null.
        if (before == null || after == null) {
            return null;
        }
        if (before.time == after.time) {
            return before;
        }
        double ratio = (double) (time - before.time) / (after.time - before.time);
        // Turning by the shortest relative angle keeps a heading that crosses zero, such as 6.2 to
        // 0.1 radians, from being blended the long way round; the result may fall outside 0 to 2π.
        double deltaHeading = Utils.normalRelativeAngle(after.heading - before.heading);
        return new RobotState(time,
                before.x + (after.x - before.x) * ratio,
                before.y + (after.y - before.y) * ratio,
                before.heading + deltaHeading * ratio,
                before.velocity + (after.velocity - before.velocity) * ratio);
    }

    /**
     * Builds the three features used when an enemy fires at us, each scaled to roughly 0..1:
     * distance over 800, lateral speed over 8, and acceleration mapped from -2..1 onto 0..1.
     */
    private double[] selfFeatures(RobotState state, long fireTime, double distance, double lateralSpeed) {
        RobotState pre = robotStateAt(fireTime - 2);
        // Acceleration is the change in absolute speed over the two ticks before firing, clamped
        // to the same -2..1 range used by the mapping below, so a missing earlier state counts as
        // zero.
        double acceleration = pre == null ? 0 : clamp(Math.abs(state.velocity) - Math.abs(pre.velocity), -2, 1);
        return new double[] {
            distance / 800.0,
            Math.abs(lateralSpeed) / Rules.MAX_VELOCITY,
            (acceleration + 2.0) / 3.0
        };
    }

    /**
     * Creates the Enemy on first sight, derives turn rate, acceleration and reversal from the
     * previous scan, infers an enemy shot from the energy drop, then stores the new position
     * passed in before completing our waves against it.
     */
    Enemy scan(ScannedRobotEvent scan, double enemyX, double enemyY, double absoluteBearing, long time) {
        Enemy enemy = enemies.get(scan.getName());
        if (enemy == null) {
            enemy = new Enemy(scan.getName());
            enemies.put(scan.getName(), enemy);
        }
        double previousVelocity = enemy.velocity;
        // Lateral speed is signed: its sign becomes the wave direction and the reversal test, so
        // both must keep using the same formula.
        enemy.lateralSpeed = scan.getVelocity() * Math.sin(scan.getHeadingRadians() - absoluteBearing - Math.PI);

        // The first scan has no earlier values to compare with, so it only stores the state.
        if (enemy.lastScanTime >= 0) {
            // Ticks between scans, at least one so the per-tick divisions below never divide by
            // zero.
            long elapsed = Math.max(1, time - enemy.lastScanTime);
            // The turn limit falls from 10 degrees per tick when still to 4 degrees at speed 8,
            // with a floor of 1 degree.
            double maxTurnRate = Math.toRadians(Math.max(1.0, 10.0 - 0.75 * Math.abs(scan.getVelocity())));
            enemy.turnRate = clamp(Utils.normalRelativeAngle(scan.getHeadingRadians() - enemy.heading) / elapsed,
                    -maxTurnRate, maxTurnRate);
            enemy.acceleration = clamp((scan.getVelocity() - previousVelocity) / elapsed, -1.0, 1.0);
            int direction = enemy.lateralSpeed >= 0 ? 1 : -1;
            enemy.reversed = enemy.lastLateralDirection != 0 && direction != enemy.lastLateralDirection;

            // An unexplained energy drop in the bullet power range is taken as a shot fired between scans
            if (enemy.energyDropReliable) {
                // Damage from our hits and the gain from its hits are taken out, along with any
                // wall impact, so only a bullet's cost should remain; for example, an energy
                // change of 2.9 with 1.9 of known damage leaves a drop of 1.0.
                double drop = (enemy.energy - scan.getEnergy()) - enemy.damageSinceScan
                    - wallHitDamage(enemy, previousVelocity, scan.getVelocity(), enemyX, enemyY);
                if (drop >= Rules.MIN_BULLET_POWER && drop <= Rules.MAX_BULLET_POWER) {
                    // The shot is placed halfway between scans using integer division: scans at
                    // ticks 10 and 14 give a fire time of 12 and a ratio of 0.5, while adjacent
                    // scans give the earlier tick and ratio 0.
                    long fireTime = enemy.lastScanTime + elapsed / 2;
                    double firingRatio = (double) (fireTime - enemy.lastScanTime) / elapsed;
                    double firingX = enemy.x + (enemyX - enemy.x) * firingRatio;
                    double firingY = enemy.y + (enemyY - enemy.y) * firingRatio;
                    // Our state one tick before firing is preferred, and the fire tick is the
                    // fallback when that tick is not recorded; with neither, no wave is made.
                    RobotState self = robotStateAt(fireTime - 1);
                    if (self == null) {
                        self = robotStateAt(fireTime);
                    }
                    if (self != null) {
                        double selfBearing = Math.atan2(self.x - firingX, self.y - firingY);
                        double selfDistance = Math.hypot(self.x - firingX, self.y - firingY);
                        double selfLateralSpeed = self.velocity
                            * Math.sin(self.heading - selfBearing - Math.PI);
                        // Bullet speed follows 20 − 3 × power, so a drop of 2.0 gives 14 per tick.
                        waves.add(new ShotWave(enemy.name, firingX, firingY, selfBearing,
                            20.0 - 3.0 * drop, drop, fireTime, selfDistance,
                            Math.abs(selfLateralSpeed), selfLateralSpeed >= 0 ? 1 : -1,
                            selfFeatures(self, fireTime, selfDistance, selfLateralSpeed), true));
                    }
                }
            }
            // A drop is readable again from the next scan onward, and the tally starts over for
            // it.
            enemy.energyDropReliable = true;
            enemy.damageSinceScan = 0.0;
        }

        enemy.previousX = enemy.x;
        enemy.previousY = enemy.y;
        enemy.previousScanTime = enemy.lastScanTime;
        enemy.x = enemyX;
        enemy.y = enemyY;
        enemy.heading = scan.getHeadingRadians();
        enemy.velocity = scan.getVelocity();
        enemy.energy = scan.getEnergy();
        enemy.distance = scan.getDistance();
        enemy.lastScanTime = time;
        enemy.lastLateralDirection = enemy.lateralSpeed >= 0 ? 1 : -1;
        learnWaveCrossings(enemy, enemyX, enemyY, time);
        return enemy;
    }

    /**
     * Charges wall damage only when the enemy went from above speed 2 to about zero while within
     * 18.5 of a wall, using the speed before the stop.
     */
    private double wallHitDamage(Enemy enemy, double previousVelocity, double velocity, double enemyX, double enemyY) {
        if (Math.abs(previousVelocity) > 2.0 && Math.abs(velocity) <= 0.01) {
            double wall = Math.min(Math.min(enemyX, robot.getBattleFieldWidth() - enemyX),
                    Math.min(enemyY, robot.getBattleFieldHeight() - enemyY));
            if (wall > 18.5) {
                return 0.0;
            }
            return Rules.getWallHitDamage(previousVelocity);
        }
        return 0.0;
    }

    /**
     * Completes our waves aimed at this enemy once the enemy is inside the wave circle, converting
     * the crossing point into a guess factor for the gun.
     */
    private void learnWaveCrossings(Enemy enemy, double enemyX, double enemyY, long time) {
        for (ShotWave wave : waves) {
            // Waves fired after this scan's time cannot have reached the enemy yet.
            if (wave.enemyShot || !wave.enemyName.equals(enemy.name) || wave.learned || wave.fireTime > time) {
                continue;
            }
            double shotDistance = Math.hypot(enemyX - wave.x, enemyY - wave.y);
            double waveRadius = (time - wave.fireTime) * wave.speed;
            // The enemy is still ahead of the wave front, so the wave waits for a later scan.
            if (shotDistance - waveRadius > 0.0) {
                continue;
            }
            // Learning needs a bracket: the previous scan must be after the shot and the enemy
            // must have been outside the wave then; otherwise the wave is marked learned without
            // teaching the gun.
            if (enemy.previousScanTime >= wave.fireTime) {
                double previousDistance = Math.hypot(enemy.previousX - wave.x, enemy.previousY - wave.y);
                double previousRadius = (enemy.previousScanTime - wave.fireTime) * wave.speed;
                if (previousDistance - previousRadius > 0.0) {
                    // Bisect between the two scans for the moment the wave crossed the enemy
                    double low = 0.0;
                    double high = 1.0;
                    // Each step halves the fraction of the straight path between scans, so 24
                    // steps narrow it to about one sixteen-millionth.
                    for (int i = 0; i < 24; i++) {
                        double mid = (low + high) / 2.0;
                        double x = enemy.previousX + (enemyX - enemy.previousX) * mid;
                        double y = enemy.previousY + (enemyY - enemy.previousY) * mid;
                        double t = enemy.previousScanTime + (time - enemy.previousScanTime) * mid;
                        if (Math.hypot(x - wave.x, y - wave.y) - (t - wave.fireTime) * wave.speed > 0.0) {
                            low = mid;
                        } else {
                            high = mid;
                        }
                    }
                    double ratio = (low + high) / 2.0;
                    double crossX = enemy.previousX + (enemyX - enemy.previousX) * ratio;
                    double crossY = enemy.previousY + (enemyY - enemy.previousY) * ratio;
                    double absoluteBearing = Math.atan2(crossX - wave.x, crossY - wave.y);
                    double offset = Utils.normalRelativeAngle(absoluteBearing - wave.bearing);
                    // The largest reachable angle at top speed 8: a speed of 14 gives about 0.61
                    // radians, so an offset of 0.3 moving in the positive direction learns about
                    // 0.49.
                    double maxEscape = Math.asin(Math.min(1.0, Rules.MAX_VELOCITY / wave.speed));
                    gun.learn(wave.enemyName, wave.features, clamp(offset / maxEscape * wave.direction, -1.0, 1.0));
                }
            }
            wave.learned = true;
        }
    }

    /**
     * Records a wave from the bullet's start point with a snapshot of the target's features at
     * fire time, so learning later uses the situation the shot was aimed at.
     */
    void onOurBulletFired(Enemy target, Bullet bullet, double targetAbsoluteBearing, long time) {
        int direction = target.lateralSpeed >= 0 ? 1 : -1;
        waves.add(new ShotWave(target.name, bullet.getX(), bullet.getY(), targetAbsoluteBearing,
            bullet.getVelocity(), bullet.getPower(), time, target.distance, Math.abs(target.lateralSpeed),
            direction, target.features(), false));
    }

    /**
     * Corrects the shooter's energy bookkeeping and, if an enemy wave matches the bullet, learns
     * the angle the enemy actually fired at.
     */
    void onHitByBullet(HitByBulletEvent event, long time) {
        Bullet bullet = event.getBullet();
        Enemy enemy = enemies.get(event.getName());
        if (enemy != null) {
            // The shooter regains energy when its bullet hits
            enemy.damageSinceScan -= 3.0 * bullet.getPower();
        }

        ShotWave wave = matchEnemyWave(event.getName(), bullet, time);
        if (wave == null) {
            return;
        }
        learnEnemyAim(wave, bullet);
    }

    /**
     * Turns the bullet's heading into a guess factor relative to the bearing stored on the wave,
     * scaled and signed the same way as our own waves.
     */
    private void learnEnemyAim(ShotWave wave, Bullet bullet) {
        double offset = Utils.normalRelativeAngle(bullet.getHeadingRadians() - wave.bearing);
        double maxEscape = Math.asin(Math.min(1.0, Rules.MAX_VELOCITY / wave.speed));
        gun.learnEnemyAim(wave.enemyName, wave.features, clamp(offset / maxEscape * wave.direction, -1.0, 1.0));
        wave.learned = true;
    }

    /**
     * A bullet with no owner name cannot be matched, so the event is ignored.
     */
    void onBulletHitBullet(BulletHitBulletEvent event, long time) {
        Bullet bullet = event.getHitBullet();
        if (bullet == null || bullet.getName() == null) {
            return;
        }
        ShotWave wave = matchEnemyWave(bullet.getName(), bullet, time);
        if (wave != null) {
            learnEnemyAim(wave, bullet);
        }
    }

    /**
     * Picks the unlearned enemy wave whose expected radius and power best fit the bullet, or null
     * if none is within 0.2 power and 120 of radius.
     */
    private ShotWave matchEnemyWave(String enemyName, Bullet bullet, long time) {
        ShotWave best = null;
        double bestScore = Double.POSITIVE_INFINITY;
        for (ShotWave candidate : waves) {
            if (!candidate.enemyShot || candidate.learned || !candidate.enemyName.equals(enemyName) || time < candidate.fireTime) {
                continue;
            }
            double powerScore = Math.abs(candidate.power - bullet.getPower());
            if (powerScore > 0.2) {
                continue;
            }
            double expectedRadius = (time - candidate.fireTime) * candidate.speed;
            double actualRadius = Math.hypot(bullet.getX() - candidate.x, bullet.getY() - candidate.y);
            double radiusError = Math.abs(actualRadius - expectedRadius);
            // Power counts heavily: a difference of 0.1 weighs the same as 10 of radius error.
            double score = radiusError + powerScore * 100.0;
            if (radiusError <= 120.0 && score < bestScore) {
                bestScore = score;
                best = candidate;
            }
        }
        return best;
    }

    double[] enemyAimProfile(ShotWave wave, int binCount) {
        return gun.enemyAimProfile(wave.enemyName, wave.features, binCount);
    }

    /**
     * Returns the enemy with the best score among those scanned within the last 45 ticks, or null
     * when none qualify.
     */
    Enemy chooseTarget(long time, Enemy currentTarget) {
        Enemy best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        for (Enemy enemy : enemies.values()) {
            long age = time - enemy.lastScanTime;
            if (age < 0 || age > 45) {
                continue;
            }
            double[] predicted = enemy.positionAfter(Math.min(age, 20), robot.getBattleFieldWidth(),
                    robot.getBattleFieldHeight());
            double predictedDistance = Math.hypot(predicted[0] - robot.getX(), predicted[1] - robot.getY());
            // Scoring by predicted distance plus 80 keeps very close enemies from dominating; a
            // low-energy enemy gets 1.35 times its score.
            double score = 1.0 / (predictedDistance + 80.0);
            if (enemy.energy <= 12.0) {
                score *= 1.35;
            }
            // The current target gets a 1.08 bonus to avoid switching too eagerly: at 400 away it
            // scores 1/480 × 1.08 ≈ 0.00225, beating a new enemy at 380 that scores 1/460 ≈
            // 0.00217.
            if (enemy == currentTarget) {
                score *= 1.08;
            }
            if (score > bestScore) {
                bestScore = score;
                best = enemy;
            }
        }
        return best;
    }

    Enemy get(String name) {
        return enemies.get(name);
    }

    /**
     * Returns the live list, so callers see later additions and removals and can change the
     * learned flags.
     */
    ArrayList<ShotWave> getWaves() {
        return waves;
    }

    Collection<Enemy> getEnemies() {
        return enemies.values();
    }

    /**
     * Drops waves whose radius exceeds the field diagonal plus 100; on an 800 by 600 field that is
     * 1100, so a speed-14 wave is removed after about 79 ticks.
     */
    void prune(long time) {
        double maxDistance = Math.hypot(robot.getBattleFieldWidth(), robot.getBattleFieldHeight()) + 100.0;
        Iterator<ShotWave> iterator = waves.iterator();
        while (iterator.hasNext()) {
            ShotWave wave = iterator.next();
            if (time - wave.fireTime > maxDistance / wave.speed) {
                iterator.remove();
            }
        }
    }

    /**
     * Damage we dealt is tallied so the next scan does not read it as a shot fired.
     */
    void onBulletHit(BulletHitEvent event) {
        Enemy enemy = enemies.get(event.getName());
        if (enemy != null) {
            enemy.damageSinceScan += Rules.getBulletDamage(event.getBullet().getPower());
        }
    }

    void onRobotDeath(RobotDeathEvent event) {
        enemies.remove(event.getName());
    }

    /**
     * A collision's energy loss cannot be told apart from firing, so energy is taken from the
     * event and the next scan's drop is skipped.
     */
    void onHitRobot(HitRobotEvent event) {
        Enemy enemy = enemies.get(event.getName());
        if (enemy != null) {
            enemy.energy = event.getEnergy();
            enemy.damageSinceScan = 0.0;
            enemy.energyDropReliable = false;
        }
    }

    static double clamp(double value, double low, double high) {
        return Math.max(low, Math.min(high, value));
    }

    private static final class RobotState {
        final long time;
        final double x;
        final double y;
        final double heading;
        final double velocity;

        RobotState(long time, double x, double y, double heading, double velocity) {
            this.time = time;
            this.x = x;
            this.y = y;
            this.heading = heading;
            this.velocity = velocity;
        }
    }

    /**
     * Mutable state for one scanned enemy; heading and velocity are as reported by the scan, and
     * the previous fields hold the scan before the latest one for wave bisection.
     */
    static final class Enemy {
        final String name;
        double x;
        double y;
        double previousX;
        double previousY;
        double heading;
        double velocity;
        double energy;
        double distance;
        double turnRate;
        double acceleration;
        double lateralSpeed;
        double damageSinceScan;
        boolean energyDropReliable = true;
        int lastLateralDirection;
        boolean reversed;
        /**
         * -1 means not yet scanned, which tells scan and learnWaveCrossings that no earlier sample
         * exists.
         */
        long lastScanTime = -1;
        long previousScanTime = -1;

        Enemy(String name) {
            this.name = name;
        }

        /**
         * Five features describing the enemy for our gun: distance over 800, lateral speed over 8,
         * clamped acceleration, turn rate as a fraction of its limit, and whether lateral
         * direction just flipped.
         */
        double[] features() {
            double maxTurnRate = Math.toRadians(Math.max(1.0, 10.0 - 0.75 * Math.abs(velocity)));
            return new double[] {
                distance / 800.0,
                Math.abs(lateralSpeed) / Rules.MAX_VELOCITY,
                acceleration,
                maxTurnRate == 0.0 ? 0.0 : turnRate / maxTurnRate,
                reversed ? 1.0 : 0.0
            };
        }

        /**
         * Extrapolates dt ticks ahead at constant speed and turn rate, then clamps to 18 from each
         * wall.
         */
        double[] positionAfter(double dt, double width, double height) {
            double newX;
            double newY;
            // Near-zero turn rates use a straight line because the arc formula divides by the turn
            // rate.
            if (Math.abs(turnRate) < 0.0001) {
                newX = x + Math.sin(heading) * velocity * dt;
                newY = y + Math.cos(heading) * velocity * dt;
            } else {
                double newHeading = heading + turnRate * dt;
                newX = x + (velocity / turnRate) * (Math.cos(heading) - Math.cos(newHeading));
                newY = y + (velocity / turnRate) * (Math.sin(newHeading) - Math.sin(heading));
            }
            // Clamping keeps the predicted centre where a robot of half-width 18 can be.
            return new double[] {
                clamp(newX, 18.0, width - 18.0),
                clamp(newY, 18.0, height - 18.0)
            };
        }
    }

    /**
     * An expanding circle from a shot, with the bearing from shooter to target at fire time as the
     * zero angle for guess factors.
     */
    static final class ShotWave {
        final String enemyName;
        final double x;
        final double y;
        final double bearing;
        final double speed;
        final double power;
        final long fireTime;
        final double distance;
        final double lateralSpeed;
        /**
         * The sign of the target's lateral speed at fire time, plus or minus one, which makes
         * learned offsets point in the direction of travel.
         */
        final int direction;
        final double[] features;
        /**
         * True for shots inferred from enemy energy drops, whose features describe our own motion;
         * false for our bullets.
         */
        final boolean enemyShot;
        /**
         * Set once the wave has been used or discarded, so it is never learned twice.
         */
        boolean learned;

        ShotWave(String enemyName, double x, double y, double bearing, double speed, double power,
                long fireTime, double distance, double lateralSpeed, int direction,
                double[] features, boolean enemyShot) {
            this.enemyName = enemyName;
            this.x = x;
            this.y = y;
            this.bearing = bearing;
            this.speed = speed;
            this.power = power;
            this.fireTime = fireTime;
            this.distance = distance;
            this.lateralSpeed = lateralSpeed;
            this.direction = direction;
            this.features = features;
            this.enemyShot = enemyShot;
        }
    }
}

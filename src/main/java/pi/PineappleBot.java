/*
 * Drives a Robocode robot by combining a KNN gun, an enemy tracker and an orbiting movement that
 * share one tracker, with the gun handed to the tracker and the tracker handed to the movement.
 * Each tick the main loop records our own state, prunes the tracker, reselects a target and
 * steers. Scan events update the tracker and fire only when the scanned robot is the current
 * target, then keep the radar on it. Hit, collision and death events are forwarded to the tracker
 * and the movement.
 */
package pi;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;

import robocode.AdvancedRobot;
import robocode.Bullet;
import robocode.BulletHitBulletEvent;
import robocode.BulletHitEvent;
import robocode.HitByBulletEvent;
import robocode.HitRobotEvent;
import robocode.HitWallEvent;
import robocode.RobotDeathEvent;
import robocode.Rules;
import robocode.ScannedRobotEvent;
import robocode.util.Utils;

public class PineappleBot extends AdvancedRobot {
    private final KnnTargeting gun = new KnnTargeting();
    private final EnemyTracker tracker = new EnemyTracker(this, gun);
    private final OrbitMovement movement = new OrbitMovement(this, tracker);

    private EnemyTracker.Enemy target;

    @Override
    public void run() {
        // The bundled model is loaded only in round 0; if loading fails, the error is printed and
        // the robot keeps running.
        if (getRoundNum() == 0) {
            try (InputStream in = KnnSeed.open()) {
                gun.loadBundled(in);
            } catch (IOException ex) {
                out.println("PineappleBot could not load its bundled KNN model: " + ex);
            }
        }
        setBodyColor(new Color(246, 190, 45));
        setGunColor(new Color(54, 117, 55));
        setRadarColor(new Color(165, 190, 54));
        setBulletColor(new Color(255, 224, 96));
        setScanColor(new Color(255, 250, 190));

        // Decoupling gun and radar from the body lets moving, aiming and scanning turn
        // independently, and the infinite radar turn sweeps until scans narrow it.
        setAdjustGunForRobotTurn(true);
        setAdjustRadarForGunTurn(true);
        setAdjustRadarForRobotTurn(true);
        setTurnRadarRightRadians(Double.POSITIVE_INFINITY);

        while (true) {
            long now = getTime();
            tracker.recordRobotState(now);
            tracker.prune(now);
            target = tracker.chooseTarget(now, target);
            movement.update(target, now);
            // A full sweep restarts when the radar has stopped or the target is more than 8 ticks
            // unscanned, e.g. last scanned at tick 100, sweeping resumes at tick 109.
            if (getRadarTurnRemainingRadians() == 0.0
                    || (target != null && now > target.lastScanTime + 8)) {
                setTurnRadarRightRadians(Double.POSITIVE_INFINITY);
            }
            execute();
        }
    }

    @Override
    public void onScannedRobot(ScannedRobotEvent e) {
        long now = getTime();
        tracker.recordRobotState(now);
        // Robocode headings run clockwise from north, so sin gives the x offset and cos the y
        // offset.
        double absBearing = getHeadingRadians() + e.getBearingRadians();
        double ex = getX() + Math.sin(absBearing) * e.getDistance();
        double ey = getY() + Math.cos(absBearing) * e.getDistance();
        EnemyTracker.Enemy scanned = tracker.scan(e, ex, ey, absBearing, now);
        target = tracker.chooseTarget(now, target);

        if (target == scanned) {
            Bullet bullet = gun.aimAndFire(this, target, e, absBearing);
            if (bullet != null) tracker.onOurBulletFired(target, bullet, absBearing, now);

            // Overshoot the target slightly so the radar keeps it locked.
            double radarTurn = Utils.normalRelativeAngle(absBearing - getRadarHeadingRadians());
            // The overshoot is atan(36/distance), signed like the turn and capped at the radar
            // turn rate (pi/4), so at distance 200 it adds about 0.18 rad, and at 36 or nearer the
            // cap applies; max(1.0, ...) avoids dividing by zero.
            double extra = Math.copySign(
                    Math.min(Math.atan(36.0 / Math.max(1.0, e.getDistance())), Rules.RADAR_TURN_RATE_RADIANS),
                    radarTurn
            );
            setTurnRadarRightRadians(radarTurn + extra);
        }
    }

    @Override
    public void onBulletHit(BulletHitEvent e) {
        tracker.onBulletHit(e);
    }

    @Override
    public void onBulletHitBullet(BulletHitBulletEvent e) {
        tracker.onBulletHitBullet(e, getTime());
    }

    @Override
    public void onHitByBullet(HitByBulletEvent e) {
        tracker.onHitByBullet(e, getTime());
        movement.reverse();
    }

    @Override
    public void onHitWall(HitWallEvent e) {
        movement.escapeCollision();
    }

    @Override
    public void onHitRobot(HitRobotEvent e) {
        tracker.onHitRobot(e);
        movement.escapeCollision();
    }

    @Override
    public void onRobotDeath(RobotDeathEvent e) {
        tracker.onRobotDeath(e);
        // Dropping a dead target makes the next chooseTarget call pick a new one.
        if (target != null && target.name.equals(e.getName())) target = null;
    }
}

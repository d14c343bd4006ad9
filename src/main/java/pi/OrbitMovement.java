/*
 * Steers the robot by simulating many candidate headings over the next 26 ticks and taking the one
 * with the lowest risk score. Every other tick, update predicts the target's and other recent
 * enemies' paths, then scores each heading, orbit side and forward or reverse drive via scorePath.
 * The score adds wall closeness, distance from the desired range, crowding by other enemies, and
 * the risk from enemy bullet waves, which is weighted by EnemyTracker's aim profiles and cached
 * per plan. orbitDirection persists between plans, and reverse and escapeCollision flip it.
 */
package pi;

import java.util.ArrayList;
import java.util.IdentityHashMap;

import robocode.AdvancedRobot;
import robocode.Rules;
import robocode.util.Utils;

final class OrbitMovement {
  /**
   * Sixteen heading offsets in radians, added to the perpendicular from the target.
   */
  private static final double[] HEADING_OFFSETS = {
    -5 * Math.PI / 6, -2 * Math.PI / 3, -Math.PI / 2, -3 * Math.PI / 8,
    -Math.PI / 4, -Math.PI / 8, 0.0, Math.PI / 8,
    Math.PI / 4, 3 * Math.PI / 8, Math.PI / 2, 2 * Math.PI / 3,
    5 * Math.PI / 6, Math.PI, -11 * Math.PI / 12, 11 * Math.PI / 12
  };

  private static final int PROFILE_BINS = 61;

  private final AdvancedRobot robot;
  private final EnemyTracker tracker;
  /**
   * Caches aim profiles by wave identity for one plan, including null results, so each wave's
   * profile is built at most once per plan.
   */
  private final IdentityHashMap<EnemyTracker.ShotWave, double[]> profiles =
      new IdentityHashMap<EnemyTracker.ShotWave, double[]>();
  private int orbitDirection = 1;
  private long lastPlanTime = -1;

  OrbitMovement(AdvancedRobot robot, EnemyTracker tracker) {
    this.robot = robot;
    this.tracker = tracker;
  }

  void update(EnemyTracker.Enemy target, long now) {
    // Plans only on even ticks and never twice in the same tick; between plans the last turn and
    // ahead orders keep running.
    if (target == null || now == lastPlanTime || now % 2 != 0) {
      return;
    }
    lastPlanTime = now;
    profiles.clear();
    // Starts the target's path from the time since its last scan, capped at 20 ticks, and holds 27
    // positions (ticks 0 to 26).
    double[][] path = predictPath(target, Math.min(Math.max(0, now - target.lastScanTime), 20), 26);
    ArrayList<EnemyPath> others = new ArrayList<EnemyPath>();
    if (robot.getOthers() > 1) for (EnemyTracker.Enemy other : tracker.getEnemies()) {
      // Skips enemies never scanned or unseen for over 45 ticks.
      if (other == target || other.lastScanTime < 0 || now - other.lastScanTime > 45) {
        continue;
      }
      long age = Math.min(20, now - other.lastScanTime);
      others.add(new EnemyPath(predictPath(other, age, 26)));
    }
    double[] first = path[0];
    double angleToTarget = Math.atan2(first[0] - robot.getX(), first[1] - robot.getY());
    double desired = desiredDistance(target);
    double best = Double.POSITIVE_INFINITY;
    double bestHeading = robot.getHeadingRadians();
    int bestDirection = 1;
    int bestOrbit = orbitDirection;
    // Tries 2 orbit sides × 16 offsets × 2 drive directions, so 64 simulated paths per plan.
    for (int orbit = -1; orbit <= 1; orbit += 2) {
      double perpendicular = angleToTarget + orbit * Math.PI / 2;
      // Switching orbit side costs 12, which damps flip-flopping between near-equal choices.
      double directionPenalty = orbit == orbitDirection ? 0 : 12;
      for (double offset : HEADING_OFFSETS) {
        double candidate = perpendicular + offset;
        for (int direction = 1; direction >= -1; direction -= 2) {
          // Driving in reverse means facing the opposite way, so moving backward follows the same
          // course.
          double heading = candidate + (direction < 0 ? Math.PI : 0);
          double score =
              scorePath(path, others, heading, orbit, direction, desired, now)
                  + directionPenalty;
          if (score < best) {
            best = score;
            bestHeading = heading;
            bestDirection = direction;
            bestOrbit = orbit;
          }
        }
      }
    }
    orbitDirection = bestOrbit;
    double turn = Utils.normalRelativeAngle(bestHeading - robot.getHeadingRadians());
    robot.setTurnRightRadians(turn);
    robot.setMaxVelocity(Rules.MAX_VELOCITY);
    robot.setAhead(120 * bestDirection);
  }

  /**
   * In melee it keeps a fixed 390 px. One on one, it moves closer when behind on energy: an energy
   * lead of 20 gives 440, and the range stays within 300 to 500.
   */
  private double desiredDistance(EnemyTracker.Enemy target) {
    if (robot.getOthers() > 1) {
      return 390.0;
    }
    double desired =
        400.0 + EnemyTracker.clamp((robot.getEnergy() - target.energy) * 2.0, -100.0, 100.0);
    if (target.energy <= 12) {
      desired = Math.min(desired, 330.0);
    }
    return desired;
  }

  /**
   * Lower is better.
   */
  private double scorePath(
      double[][] enemy,
      ArrayList<EnemyPath> others,
      double heading,
      int orbit,
      int direction,
      double desired,
      long planTime) {
    double x = robot.getX();
    double y = robot.getY();
    double h = robot.getHeadingRadians();
    double velocity = robot.getVelocity();
    double score = 0;
    double previousEnemyAngle = Math.atan2(x - enemy[0][0], y - enemy[0][1]);
    for (int t = 1; t <= 26; t++) {
      // Models the turn rate limit of 10 - 0.75 × |velocity| degrees per tick, with acceleration 1
      // and braking 2 when the target speed has the opposite sign.
      double maxTurn = Math.toRadians(Math.max(1.0, 10.0 - 0.75 * Math.abs(velocity)));
      h += EnemyTracker.clamp(Utils.normalRelativeAngle(heading - h), -maxTurn, maxTurn);
      double targetVelocity = direction * Rules.MAX_VELOCITY;
      double maxAccel = velocity * targetVelocity < 0 ? 2 : 1;
      velocity += EnemyTracker.clamp(targetVelocity - velocity, -maxAccel, maxAccel);
      x += Math.sin(h) * velocity;
      y += Math.cos(h) * velocity;
      double[] e = enemy[t];

      double wallDistance =
          Math.min(
              Math.min(x, robot.getBattleFieldWidth() - x),
              Math.min(y, robot.getBattleFieldHeight() - y));
      if (wallDistance < 80) {
        // Quadratic wall cost from 80 px inward: 50 px from a wall adds 30² × 0.12 = 108 per tick.
        score += (80 - wallDistance) * (80 - wallDistance) * 0.12;
      }
      if (wallDistance < 20) {
        score += 10000;
      }
      double targetDistance = Math.hypot(e[0] - x, e[1] - y);
      // Each px off the desired range costs 0.025 per tick, and closer than 105 px adds a steep
      // extra cost.
      score += Math.abs(targetDistance - desired) * 0.025;
      if (targetDistance < 105) {
        score += (105 - targetDistance) * 0.9;
      }
      for (EnemyPath other : others) {
        double[] o = other.positions[t];
        double distance = Math.hypot(o[0] - x, o[1] - y);
        if (distance < 230) {
          double gap = 230 - distance;
          // Another enemy 130 px away adds 100² × 0.025 = 250 per tick.
          score += gap * gap * 0.025;
        }
      }
      double currentEnemyAngle = Math.atan2(x - e[0], y - e[1]);
      double angularMotion = Utils.normalRelativeAngle(currentEnemyAngle - previousEnemyAngle);
      previousEnemyAngle = currentEnemyAngle;
      // Rewards angular motion around the target in the chosen orbit's sense, so the preferred
      // side wins when other costs are equal.
      score -= orbit * angularMotion * 14.0;
      score += waveRisk(x, y, planTime + t);
    }
    return score;
  }

  private double[][] predictPath(EnemyTracker.Enemy target, long elapsed, int ticks) {
    double[][] positions = new double[ticks + 1][];
    for (int t = 0; t <= ticks; t++) {
      positions[t] =
          target.positionAfter(elapsed + t, robot.getBattleFieldWidth(), robot.getBattleFieldHeight());
    }
    return positions;
  }

  private double[] profileFor(EnemyTracker.ShotWave wave) {
    if (!profiles.containsKey(wave)) {
      profiles.put(wave, tracker.enemyAimProfile(wave, PROFILE_BINS));
    }
    return profiles.get(wave);
  }

  /**
   * Sums risk from enemy-fired waves not yet marked learned that pass within 52 px of the point at
   * that tick.
   */
  private double waveRisk(double x, double y, long time) {
    double risk = 0;
    for (EnemyTracker.ShotWave wave : tracker.getWaves()) {
      if (!wave.enemyShot || wave.learned) {
        continue;
      }
      double radius = Math.max(0, time - wave.fireTime) * wave.speed;
      double distance = Math.hypot(x - wave.x, y - wave.y);
      double waveDistance = Math.abs(distance - radius);
      if (waveDistance >= 52) {
        continue;
      }
      double targetAngle = Math.atan2(x - wave.x, y - wave.y);
      double factor =
          EnemyTracker.clamp(
              Utils.normalRelativeAngle(targetAngle - wave.bearing)
                  / Math.asin(Math.min(1.0, Rules.MAX_VELOCITY / wave.speed)) * wave.direction,
              -1.0,
              1.0);
      // Blends a fixed prior peaked at guess factor 0 and at -lateralSpeed / 8, plus a 0.12 floor,
      // with the learned profile in proportion to its confidence.
      double preferred = -wave.lateralSpeed / Rules.MAX_VELOCITY;
      double statistical =
          0.12
              + 0.55 * gaussian(factor, 0.0, 0.20)
              + 0.33 * gaussian(factor, preferred, 0.24);
      double descriptive = statistical;
      double[] profile = profileFor(wave);
      if (profile != null) {
        // Maps factor -1 to 1 onto bins 0 to 60; factor 0 falls on bin 30.
        int index =
            (int) Math.round(((factor + 1.0) / 2.0) * (PROFILE_BINS - 1));
        double confidence = profile[PROFILE_BINS];
        descriptive = statistical * (1.0 - confidence) + profile[index] * confidence;
      }
      // Risk fades with distance from the wavefront: 29 px off gives about e^-1 of the peak.
      risk += descriptive * wave.power * 18.0 * Math.exp(-waveDistance * waveDistance / 850.0);
    }
    return risk;
  }

  private static double gaussian(double value, double center, double width) {
    double z = (value - center) / width;
    return Math.exp(-0.5 * z * z);
  }

  void reverse() {
    orbitDirection *= -1;
  }

  /**
   * Backs off 100 px and flips the orbit side for the next plan.
   */
  void escapeCollision() {
    orbitDirection *= -1;
    robot.setBack(100);
  }

  private static final class EnemyPath {
    final double[][] positions;

    EnemyPath(double[][] positions) {
      this.positions = positions;
    }
  }
}

/*
 * PineappleBot with Robocode's peer replaced by plain fields, so that tests can drive its event
 * handlers and the classes it joins, and read the orders they give.
 */
package pi;

import robocode.Bullet;
import robocode.ScannedRobotEvent;

class TestBot extends PineappleBot {
  double x = 400, y = 100, heading, velocity, energy = 100, gunHeading, radarHeading, gunHeat;
  int others = 1;
  long time;
  double gunTurn, radarTurn, bodyTurn, ahead, back;
  Bullet fired;

  /** The scan of a robot at (ex, ey), as Robocode would report it to this robot. */
  ScannedRobotEvent sees(String name, double ex, double ey, double energy, double heading, double velocity) {
    return new ScannedRobotEvent(name, energy, Math.atan2(ex - x, ey - y) - this.heading,
        Math.hypot(ex - x, ey - y), heading, velocity, false);
  }

  /** Scans a robot at (ex, ey) at the given time through the tracker, as onScannedRobot does. */
  EnemyTracker.Enemy scan(EnemyTracker tracker, long at, String name, double ex, double ey,
      double energy, double heading, double velocity) {
    time = at;
    tracker.recordRobotState(at);
    return tracker.scan(sees(name, ex, ey, energy, heading, velocity), ex, ey,
        Math.atan2(ex - x, ey - y), at);
  }

  @Override public long getTime() { return time; }
  @Override public double getX() { return x; }
  @Override public double getY() { return y; }
  @Override public double getHeadingRadians() { return heading; }
  @Override public double getVelocity() { return velocity; }
  @Override public double getEnergy() { return energy; }
  @Override public int getOthers() { return others; }
  @Override public double getBattleFieldWidth() { return 800; }
  @Override public double getBattleFieldHeight() { return 600; }
  @Override public double getGunHeat() { return gunHeat; }
  @Override public double getGunHeadingRadians() { return gunHeading; }
  @Override public double getRadarHeadingRadians() { return radarHeading; }
  @Override public void setTurnGunRightRadians(double turn) { gunTurn = turn; }
  @Override public void setTurnRadarRightRadians(double turn) { radarTurn = turn; }
  @Override public void setTurnRightRadians(double turn) { bodyTurn = turn; }
  @Override public void setAhead(double distance) { ahead = distance; }
  @Override public void setBack(double distance) { back = distance; }
  @Override public void setMaxVelocity(double speed) {}

  @Override
  public Bullet setFireBullet(double power) {
    fired = new Bullet(gunHeading, x, y, power, "pi.PineappleBot*", null, true, 1);
    return fired;
  }
}

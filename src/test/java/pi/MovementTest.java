/*
 * Jobs 6 and 7: the orbit's plans, as PineappleBot joins movement and tracker, and the radar lock
 * that its scan handler orders.
 */
package pi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MovementTest {
  private final TestBot bot = new TestBot();
  private final EnemyTracker tracker = new EnemyTracker(bot, new KnnTargeting());
  private final OrbitMovement movement = new OrbitMovement(bot, tracker);

  /** Plans at the given tick against a still target and returns our course's x and y steps. */
  private double[] plan(long time, double targetX, double targetY) {
    bot.ahead = 0;
    EnemyTracker.Enemy target = bot.scan(tracker, time, "Orbited", targetX, targetY, 100, 0, 0);
    movement.update(target, time);
    double course = bot.heading + bot.bodyTurn;
    return new double[] {Math.sin(course) * Math.signum(bot.ahead), Math.cos(course) * Math.signum(bot.ahead)};
  }

  @Test
  public void plansEveryOtherTickAndFlipsItsOrbit() {
    bot.y = 200;
    plan(1, 400, 500);
    assertEquals(0, bot.ahead, 0);
    double[] first = plan(2, 400, 500);
    assertTrue("straight at the target", Math.abs(first[0]) > 0.1);
    assertEquals(120, Math.abs(bot.ahead), 0);
    // The field is mirrored about our line to the target, so the flipped orbit is the mirror.
    movement.reverse();
    double[] hit = plan(4, 400, 500);
    assertEquals(-first[0], hit[0], 1e-6);
    assertEquals(first[1], hit[1], 1e-6);
    movement.escapeCollision();
    assertEquals(100, bot.back, 0);
    double[] bumped = plan(6, 400, 500);
    assertEquals(first[0], bumped[0], 1e-6);
  }

  @Test
  public void keepsOffWallsAndWithinRange() {
    bot.x = 30;
    bot.y = 300;
    assertTrue("toward the west wall", plan(2, 430, 300)[0] > 0);
    bot.x = 400;
    assertTrue("toward a target 150 away", plan(4, 550, 300)[0] < 0);
    bot.x = 100;
    assertTrue("away from a target 650 away", plan(6, 750, 300)[0] > 0);
  }

  @Test
  public void radarOvershootsTheTargetUpToItsTurnRate() {
    bot.onScannedRobot(bot.sees("Locked", 400 + 200 * Math.sin(0.3), 100 + 200 * Math.cos(0.3), 100, 0, 0));
    assertEquals(0.3 + Math.atan(36 / 200.0), bot.radarTurn, 1e-9);
    bot.time = 1;
    bot.onScannedRobot(bot.sees("Locked", 400 - 20 * Math.sin(0.3), 100 + 20 * Math.cos(0.3), 100, 0, 0));
    assertEquals(-0.3 - Math.PI / 4, bot.radarTurn, 1e-9);
  }
}

/*
 * Jobs 3 and 5: target choice, dead enemies, and enemy waves read from energy drops and matched to
 * the bullets that reach us.
 */
package pi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

import robocode.Bullet;
import robocode.BulletHitBulletEvent;
import robocode.BulletHitEvent;
import robocode.HitByBulletEvent;
import robocode.HitRobotEvent;
import robocode.RobotDeathEvent;

public class TrackerTest {
  private final TestBot bot = new TestBot();
  private final EnemyTracker tracker = new EnemyTracker(bot, new KnnTargeting());

  /** A still enemy on our row, the given distance east of us. */
  private EnemyTracker.Enemy east(String name, long time, double distance, double energy) {
    return bot.scan(tracker, time, name, bot.x + distance, bot.y, energy, 0, 0);
  }

  private ArrayList<Double> enemyWavePowers() {
    ArrayList<Double> powers = new ArrayList<Double>();
    for (EnemyTracker.ShotWave wave : tracker.getWaves()) {
      if (wave.enemyShot) powers.add(wave.power);
    }
    return powers;
  }

  @Test
  public void prefersNearestPredictedWeakAndCurrentEnemies() {
    bot.x = 50;
    bot.y = 300;
    bot.others = 4;
    // Last seen 440 away but closing at 8 a tick for 20 ticks, so predicted nearer than 300.
    EnemyTracker.Enemy closing = bot.scan(tracker, 0, "Closing", 490, 300, 100, 1.5 * Math.PI, 8);
    EnemyTracker.Enemy still = east("Still", 20, 300, 100);
    assertSame(closing, tracker.chooseTarget(20, null));
    assertSame(still, tracker.chooseTarget(46, null));
    assertNull(tracker.chooseTarget(70, null));

    EnemyTracker.Enemy weak = east("Weak", 100, 350, 10);
    EnemyTracker.Enemy current = east("Current", 100, 400, 100);
    assertSame(weak, tracker.chooseTarget(100, current));
    tracker.onRobotDeath(new RobotDeathEvent("Weak"));
    EnemyTracker.Enemy other = east("Other", 100, 380, 100);
    assertSame(other, tracker.chooseTarget(100, null));
    assertSame(current, tracker.chooseTarget(100, current));
  }

  @Test
  public void aDeadTargetIsReplaced() {
    bot.x = 100;
    bot.y = 300;
    bot.others = 2;
    bot.gunHeading = Math.PI / 2;
    bot.time = 1;
    bot.onScannedRobot(bot.sees("Near", 300, 300, 100, 0, 0));
    assertNotNull(bot.fired);
    bot.fired = null;
    bot.time = 2;
    bot.onScannedRobot(bot.sees("Far", 600, 300, 100, 0, 0));
    assertNull("fired at a robot that is not the target", bot.fired);
    bot.onRobotDeath(new RobotDeathEvent("Near"));
    bot.time = 3;
    bot.onScannedRobot(bot.sees("Far", 600, 300, 100, 0, 0));
    assertNotNull(bot.fired);
  }

  @Test
  public void onlyUnexplainedEnergyDropsBecomeEnemyWaves() {
    bot.x = 100;
    east("Gunner", 10, 400, 100);
    east("Gunner", 11, 400, 98);
    EnemyTracker.ShotWave wave = tracker.getWaves().get(0);
    assertEquals(14.0, wave.speed, 1e-9);
    assertEquals(10, wave.fireTime);

    tracker.onBulletHit(new BulletHitEvent("Gunner", 94, new Bullet(0, 0, 0, 1, "me", "Gunner", false, 1)));
    east("Gunner", 12, 400, 94);
    tracker.onHitRobot(new HitRobotEvent("Gunner", 0, 90, false));
    east("Gunner", 13, 400, 89.4);
    // Stopped from speed 8 against the east wall: a wall hit of 3, not a shot.
    bot.scan(tracker, 14, "Gunner", 782, bot.y, 89.4, Math.PI / 2, 8);
    bot.scan(tracker, 15, "Gunner", 782, bot.y, 86.4, Math.PI / 2, 0);
    // Our being hit gives it 3 × 1 back, so a change of +1.5 is a shot of 1.5.
    tracker.onHitByBullet(new HitByBulletEvent(0, new Bullet(0, bot.x, bot.y, 1, "Gunner", "me", false, 2)), 16);
    bot.scan(tracker, 16, "Gunner", 782, bot.y, 87.9, Math.PI / 2, 0);
    assertEquals(Arrays.asList(2.0, 1.5), enemyWavePowers());
  }

  /** A bullet of power 2 that the enemy at (400, 500) fired at tick fire, heading south 0.3 east. */
  private static Bullet enemyBullet(long fire, long now) {
    double heading = Math.PI + 0.3;
    double travelled = 14 * (now - fire);
    return new Bullet(heading, 400 + Math.sin(heading) * travelled,
        500 + Math.cos(heading) * travelled, 2, "Aimer", "me", false, 3);
  }

  @Test
  public void bulletsMatchedToTheirWavesTeachTheEnemyAim() {
    double energy = 100;
    EnemyTracker.ShotWave wave = null;
    for (long fire = 0; fire < 300; fire += 100) {
      bot.scan(tracker, fire, "Aimer", 400, 500, energy, 0, 0);
      energy -= 2;
      bot.scan(tracker, fire + 1, "Aimer", 400, 500, energy, 0, 0);
      wave = tracker.getWaves().get(tracker.getWaves().size() - 1);
      assertNull(tracker.enemyAimProfile(wave, 61));
      if (fire < 200) {
        tracker.onHitByBullet(new HitByBulletEvent(0, enemyBullet(fire, fire + 28)), fire + 28);
        energy += 6;
      } else {
        Bullet ours = new Bullet(0, 400, 300, 1, "me", null, false, 4);
        tracker.onBulletHitBullet(new BulletHitBulletEvent(ours, enemyBullet(fire, fire + 14)), fire + 14);
      }
    }
    double[] profile = tracker.enemyAimProfile(wave, 61);
    int peak = 0;
    for (int bin = 0; bin < 61; bin++) {
      if (profile[bin] > profile[peak]) peak = bin;
    }
    // 0.3 rad over the escape angle asin(8 / 14) is guess factor 0.49, bin 45 of 0 to 60.
    assertEquals(45, peak);
    assertEquals(3 / 12.0 * 0.9, profile[61], 1e-9);
  }
}

/*
 * Jobs 2 and 4: the bundled model's format, and the gun's power, firing and learning, driven
 * through PineappleBot's scan handler as Robocode calls it.
 */
package pi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.Test;

import robocode.Bullet;

public class GunTest {
  private static final int MAGIC = 1346521934;

  /**
   * A model with one enemy whose samples all have the features (0.5, 0, 0, 0, 0), after {@code
   * older} enemies of 150 older samples each and, when there are any, one enemy with no samples.
   */
  private static byte[] model(int version, String enemy, int samples, float guessFactor, int older)
      throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeInt(MAGIC);
    out.writeInt(version);
    out.writeLong(older * 150L + samples);
    out.writeInt(older > 0 ? older + 2 : 1);
    for (int i = 0; i < older; i++) enemy(out, "Older" + i, 150, 0, i * 150L);
    if (older > 0) enemy(out, "Empty", 0, 0, 0);
    enemy(out, enemy, samples, guessFactor, older * 150L);
    out.writeInt(0);
    return bytes.toByteArray();
  }

  private static void enemy(
      DataOutputStream out, String name, int samples, float guessFactor, long firstSequence)
      throws IOException {
    out.writeUTF(name);
    out.writeInt(samples);
    for (int i = 0; i < samples; i++) {
      for (float feature : new float[] {0.5f, 0, 0, 0, 0}) out.writeFloat(feature);
      out.writeFloat(guessFactor);
      out.writeLong(firstSequence + i);
    }
  }

  private static void assertRejected(KnnTargeting gun, byte[] model) {
    try {
      gun.loadBundled(new ByteArrayInputStream(model));
      fail("loaded an invalid model");
    } catch (IOException expected) {
      // run() prints it and fights on
    }
  }

  /** Scans a still enemy straight ahead, where the gun points unless a test turns it. */
  private static Bullet shoot(TestBot bot, String name, double distance, double enemyEnergy) {
    bot.onScannedRobot(bot.sees(name, bot.x, bot.y + distance, enemyEnergy, 0, 0));
    return bot.fired;
  }

  @Test
  public void bundledModelFormatIsCheckedBeforeItSeedsTheGun() throws IOException {
    ByteArrayOutputStream seed = new ByteArrayOutputStream();
    try (InputStream in = KnnSeed.open()) {
      for (int b; (b = in.read()) >= 0; ) seed.write(b);
    }
    byte[] bundled = seed.toByteArray();
    KnnTargeting gun = new KnnTargeting();
    assertRejected(gun, Arrays.copyOf(bundled, bundled.length - 4));
    assertRejected(gun, Arrays.copyOf(bundled, bundled.length + 1));
    byte[] otherMagic = bundled.clone();
    otherMagic[0] = 'Q';
    assertRejected(gun, otherMagic);
    assertRejected(gun, model(4, "Seeded", 1, 0.6f, 0));
    assertRejected(gun, model(3, "Seeded", 1, 1.5f, 0));
    assertRejected(gun, model(3, "Seeded", 151, 0.6f, 0));

    // 32 full older enemies and Seeded's 40 exceed the 4800-sample cap; the empty enemy and the
    // oldest samples are trimmed away.
    gun.loadBundled(new ByteArrayInputStream(model(3, "Seeded", 40, 0.6f, 32)));
    // Loaded once: later streams are not read.
    gun.loadBundled(new ByteArrayInputStream(otherMagic));
    TestBot bot = new TestBot();
    shoot(bot, "Seeded", 400, 100);
    // The seeded guess factor 0.6 outweighs the straight intercept (0) at confidence 0.84.
    assertEquals(0.84 * 0.6 * Math.asin(8 / 15.2), bot.gunTurn, 0.02);
  }

  @Test
  public void powerFollowsRangeEnergiesAndOpponents() {
    assertEquals(1.6, shoot(new TestBot(), "Duelist", 400, 100).getPower(), 1e-9);
    assertEquals(3.0, shoot(new TestBot(), "Duelist", 100, 100).getPower(), 1e-9);
    assertEquals(0.5, shoot(new TestBot(), "Duelist", 400, 2).getPower(), 1e-9);
    TestBot weak = new TestBot();
    weak.energy = 10;
    assertEquals(1.4, shoot(weak, "Duelist", 200, 100).getPower(), 1e-9);
    TestBot melee = new TestBot();
    melee.others = 3;
    assertEquals(1.2, shoot(melee, "Brawler", 400, 100).getPower(), 1e-9);
    melee = new TestBot();
    melee.others = 3;
    melee.energy = 20;
    assertEquals(0.8, shoot(melee, "Brawler", 400, 100).getPower(), 1e-9);
  }

  @Test
  public void firesOnlyWhenCoolOnTargetAndAffordable() {
    TestBot hot = new TestBot();
    hot.gunHeat = 0.4;
    assertNull(shoot(hot, "Holdout", 400, 100));
    TestBot offTarget = new TestBot();
    offTarget.gunHeading = 0.1;
    assertNull(shoot(offTarget, "Holdout", 400, 100));
    assertEquals(-0.1, offTarget.gunTurn, 1e-9);
    TestBot drained = new TestBot();
    drained.energy = 1.0;
    assertNull(shoot(drained, "Holdout", 400, 100));
  }

  @Test
  public void wavesThatPassTheEnemyTeachTheGunForLaterRounds() {
    TestBot bot = new TestBot();
    int shots = 0;
    for (int i = 0; i < 8; i++) {
      // Still when we fire, then it runs west, where our guess-factor waves meet it.
      bot.time = 100L * i;
      bot.gunHeat = 0;
      bot.fired = null;
      if (shoot(bot, "Dodger", 400, 100) != null) shots++;
      if (i == 0) assertEquals(0, bot.gunTurn, 1e-9);
      bot.gunHeat = 1;
      for (int k = 1; k <= 40; k++) {
        bot.time++;
        bot.onScannedRobot(bot.sees("Dodger", 400 - 8 * k, 500, 100, 1.5 * Math.PI, 8));
      }
    }
    assertTrue("shots " + shots, shots >= 2 && shots < 8);
    // A new round builds a new robot; the samples stay and the gun leads west.
    TestBot nextRound = new TestBot();
    shoot(nextRound, "Dodger", 400, 100);
    assertTrue("aim " + nextRound.gunTurn, nextRound.gunTurn < -0.04);
  }
}

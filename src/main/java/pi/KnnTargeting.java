/*
 * Predicts where to aim at a scanned enemy and fires, by blending a straight-line intercept with a
 * k-nearest-neighbour guess over stored past outcomes for that enemy. Samples sit in static maps,
 * so they outlive any one instance; loadBundled may seed them once from a binary model stream.
 * learn adds shooting outcomes and learnEnemyAim adds records of the enemy's own shots, and the
 * trim step keeps both sample caps. aimAndFire calls predict, which ranks an enemy's samples by
 * weighted feature distance, spreads them over guess-factor bins and returns a peak with a
 * confidence. enemyAimProfile turns the enemy-aim records into a density curve over guess factors.
 */
package pi;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import robocode.AdvancedRobot;
import robocode.Bullet;
import robocode.Rules;
import robocode.ScannedRobotEvent;
import robocode.util.Utils;

/**
 * Guess factors run from -1 to 1 across the maximum escape angle, signed by the target's lateral
 * direction.
 */
final class KnnTargeting {
  private static final int MODEL_MAGIC = 1346521934;
  private static final int MODEL_VERSION = 3;

  /**
   * Maximum number of neighbours kept by predict.
   */
  private static final int NEIGHBORS = 35;

  private static final int MAX_ENEMIES = 64;

  private static final int MAX_SAMPLES_PER_ENEMY = 150;

  private static final int MAX_TOTAL_SAMPLES = 4800;

  /**
   * Per-enemy cap accepted only from version 1 models; loading then keeps just the newest
   * MAX_SAMPLES_PER_ENEMY.
   */
  private static final int MAX_LEGACY_SAMPLES_PER_ENEMY = 900;

  private static final int MAX_AIM_SAMPLES_PER_ENEMY = 64;
  /**
   * Odd count so the guess factor 0 falls exactly on bin MIDDLE (15).
   */
  private static final int BINS = 31;
  private static final int MIDDLE = BINS / 2;
  /**
   * One weight per feature slot; distanceSquared indexes this by feature position, so feature
   * arrays must not be longer.
   */
  private static final double[] FEATURE_WEIGHTS = {0.70, 1.00, 0.80, 0.80, 0.55};
  /**
   * Per-enemy sample lists, oldest first, each capped at MAX_SAMPLES_PER_ENEMY; totalSampleCount
   * must equal the sum of their sizes.
   */
  private static final Map<String, ArrayList<Sample>> data = new HashMap<String, ArrayList<Sample>>();
  private static final double SEGMENT_FLOOR = 0.25;
  private static final double SEGMENT_WIDTH = 0.12;
  /**
   * Each entry is the clamped guess factor followed by a copy of the features.
   */
  private static final Map<String, ArrayList<double[]>> enemyHits =
      new HashMap<String, ArrayList<double[]>>();
  private static final Map<String, ArrayList<Double>> enemyAimHistory =
      new HashMap<String, ArrayList<Double>>();
  /**
   * Global counter stamped on each sample; predict uses it to age samples, and loading raises it
   * past every stored sequence.
   */
  private static long sampleNumber = 0;
  private static int totalSampleCount = 0;
  /**
   * Set after any load attempt that finishes, including a null stream, so later loadBundled calls
   * do nothing.
   */
  private static boolean loaded = false;

  void loadBundled(InputStream in) throws IOException {
    if (loaded) {
      return;
    }
    loadModel(in);
  }

  /**
   * Parses into local maps first and replaces the shared state only after the whole stream checks
   * out, so a throw leaves earlier samples untouched.
   */
  private void loadModel(InputStream in) throws IOException {
    if (in == null) {
      loaded = true;
      return;
    }
    Map<String, ArrayList<Sample>> loadedSamples = new HashMap<String, ArrayList<Sample>>();
    Map<String, ArrayList<Double>> loadedAim = new HashMap<String, ArrayList<Double>>();
    long maxSequence = 0;
    try (DataInputStream input = new DataInputStream(new BufferedInputStream(in))) {
      if (input.readInt() != MODEL_MAGIC) {
        throw new IOException("Unsupported PineappleBot KNN model format.");
      }
      int version = input.readInt();
      if (version < 1 || version > MODEL_VERSION) {
        throw new IOException("Unsupported PineappleBot KNN model format.");
      }
      long savedSequence = input.readLong();
      int enemyCount = input.readInt();
      if (savedSequence < 0 || enemyCount < 0 || enemyCount > MAX_ENEMIES) {
        throw new IOException("Invalid PineappleBot KNN model header.");
      }
      for (int enemy = 0; enemy < enemyCount; enemy++) {
        String name = input.readUTF();
        int count = input.readInt();
        // Version 1 stores doubles and allows longer lists; later versions store floats.
        int maxCount = version == 1 ? MAX_LEGACY_SAMPLES_PER_ENEMY : MAX_SAMPLES_PER_ENEMY;
        if (count < 0 || count > maxCount || loadedSamples.containsKey(name)) {
          throw new IOException("Invalid KNN sample list for " + name + ".");
        }
        ArrayList<Sample> list = new ArrayList<Sample>(Math.min(count, MAX_SAMPLES_PER_ENEMY));
        for (int i = 0; i < count; i++) {
          double[] features = new double[FEATURE_WEIGHTS.length];
          for (int j = 0; j < features.length; j++) {
            features[j] =
                version == 1 ? input.readDouble() : input.readFloat();
            if (!Double.isFinite(features[j])) {
              throw new IOException("Non-finite KNN feature in model.");
            }
          }
          double guessFactor = version == 1 ? input.readDouble() : input.readFloat();
          long sequence = input.readLong();
          if (!Double.isFinite(guessFactor) || guessFactor < -1 || guessFactor > 1
              || sequence < 0) {
            throw new IOException("Invalid KNN sample in model.");
          }
          // Keeps only the newest samples: with 900 stored, only i from 750 upward are added.
          // Older ones are still read to advance the stream.
          if (i >= count - MAX_SAMPLES_PER_ENEMY) {
            list.add(new Sample(
                features, guessFactor, sequence));
          }
          // Counts dropped samples too, so new sequence numbers never collide with any stored one.
          maxSequence = Math.max(maxSequence, sequence + 1L);
        }
        loadedSamples.put(name, list);
      }
      // Only version 3 and above carry a per-enemy aim-history section.
      if (version >= 3) {
        int aimEnemyCount = input.readInt();
        if (aimEnemyCount < 0 || aimEnemyCount > MAX_ENEMIES) {
          throw new IOException("Invalid KNN aim-history header.");
        }
        for (int enemy = 0; enemy < aimEnemyCount; enemy++) {
          String name = input.readUTF();
          int count = input.readInt();
          if (count < 0 || count > MAX_AIM_SAMPLES_PER_ENEMY
              || loadedAim.containsKey(name)) {
            throw new IOException("Invalid aim history for " + name + ".");
          }
          ArrayList<Double> list = new ArrayList<Double>(count);
          for (int i = 0; i < count; i++) {
            double guessFactor = input.readFloat();
            if (!Double.isFinite(guessFactor) || guessFactor < -1 || guessFactor > 1) {
              throw new IOException("Invalid enemy aim sample.");
            }
            list.add(guessFactor);
          }
          loadedAim.put(name, list);
        }
      }
      // The stream must end exactly here; any extra byte rejects the model.
      if (input.read() != -1) {
        throw new IOException("Unexpected trailing data in KNN model.");
      }
      sampleNumber = Math.max(savedSequence, maxSequence);
    }
    data.clear();
    data.putAll(loadedSamples);
    enemyAimHistory.clear();
    enemyAimHistory.putAll(loadedAim);
    totalSampleCount = 0;
    for (ArrayList<Sample> list : data.values()) {
      totalSampleCount += list.size();
    }
    // A valid file can still total up to 64 × 150 samples, more than MAX_TOTAL_SAMPLES, so the
    // global cap is enforced here.
    trimToModelLimits();
    loaded = true;
  }

  /**
   * Features are cloned, so the caller may reuse its array.
   */
  void learn(String name, double[] features, double guessFactor) {
    ArrayList<Sample> list = data.get(name);
    if (list == null) {
      list = new ArrayList<Sample>();
      data.put(name, list);
    }
    list.add(
        new Sample(
            features.clone(), EnemyTracker.clamp(guessFactor, -1.0, 1.0), sampleNumber++));
    totalSampleCount++;
    // Drops the oldest sample of this enemy before the global trim runs.
    if (list.size() > MAX_SAMPLES_PER_ENEMY) {
      list.remove(0);
      totalSampleCount--;
    }
    trimToModelLimits();
  }

  void learnEnemyAim(String name, double[] features, double guessFactor) {
    ArrayList<double[]> list = enemyHits.get(name);
    if (list == null) {
      list = new ArrayList<double[]>();
      enemyHits.put(name, list);
    }
    // Packs the guess factor at index 0 and the features after it, the layout enemyAimProfile
    // reads back.
    double[] sample = new double[features.length + 1];
    sample[0] = EnemyTracker.clamp(guessFactor, -1.0, 1.0);
    System.arraycopy(features, 0, sample, 1, features.length);
    list.add(sample);
    if (list.size() > MAX_AIM_SAMPLES_PER_ENEMY) {
      list.remove(0);
    }
  }

  /**
   * Returns bins density values for guess factors evenly spaced from -1 to 1, plus a confidence in
   * slot bins, or null with fewer than three records. Each record is weighted by feature
   * similarity with a floor of 0.25, so identical features weigh 1.25 and distant ones 0.25.
   */
  double[] enemyAimProfile(String name, double[] features, int bins) {
    ArrayList<double[]> hits = enemyHits.get(name);
    if (hits == null || hits.size() < 3) {
      return null;
    }
    double[] profile = new double[bins + 1];
    double total = 0;
    double[] weights = new double[hits.size()];
    for (int i = 0; i < hits.size(); i++) {
      double[] sample = hits.get(i);
      double distance = 0;
      for (int j = 0; j < features.length; j++) {
        double diff = features[j] - sample[j + 1];
        distance += diff * diff;
      }
      weights[i] = SEGMENT_FLOOR + Math.exp(-distance / SEGMENT_WIDTH);
      total += weights[i];
    }
    for (int i = 0; i < bins; i++) {
      // Maps bin i to a guess factor; with 61 bins, i = 30 gives 0 and i = 60 gives 1.
      double guessFactor = -1 + 2.0 * i / (bins - 1);
      double sum = 0;
      for (int j = 0; j < hits.size(); j++) {
        sum += weights[j] * gaussian(guessFactor, hits.get(j)[0], 0.18);
      }
      profile[i] = sum / total;
    }
    // Confidence grows with the record count: 6 records give 0.45, and 12 or more reach the cap of
    // 0.90.
    profile[bins] = Math.min(0.90, hits.size() / 12.0 * 0.90);
    return profile;
  }

  private static double gaussian(double x, double mean, double width) {
    double z = (x - mean) / width;
    return Math.exp(-0.5 * z * z);
  }

  /**
   * Evicts the globally oldest data until both caps hold. The oldest candidate is the enemy whose
   * first (oldest) sample has the lowest sequence, and an empty list counts as oldest of all.
   */
  private static void trimToModelLimits() {
    while (totalSampleCount > MAX_TOTAL_SAMPLES || data.size() > MAX_ENEMIES) {
      // With too many enemies, the whole oldest enemy goes, as does an empty list; otherwise only
      // one sample is removed per pass.
      boolean removeEnemy = data.size() > MAX_ENEMIES;
      String oldName = null;
      long oldSequence = Long.MAX_VALUE;
      for (Map.Entry<String, ArrayList<Sample>> entry : data.entrySet()) {
        ArrayList<Sample> list = entry.getValue();
        long sequence = list.isEmpty() ? Long.MIN_VALUE : list.get(0).sequence;
        if (sequence < oldSequence) {
          oldName = entry.getKey();
          oldSequence = sequence;
        }
      }
      if (oldName == null) {
        totalSampleCount = 0;
        return;
      }
      ArrayList<Sample> list = data.get(oldName);
      if (removeEnemy || list.isEmpty()) {
        totalSampleCount -= list.size();
        data.remove(oldName);
      } else {
        list.remove(0);
        totalSampleCount--;
        if (list.isEmpty()) data.remove(oldName);
      }
    }
  }

  /**
   * Returns the fired Bullet, or null when the gun is still hot, not yet on target, or energy is
   * too low.
   */
  Bullet aimAndFire(
      AdvancedRobot robot, EnemyTracker.Enemy target, ScannedRobotEvent scan, double absoluteBearing) {
    double power = choosePower(robot, scan.getDistance(), scan.getEnergy());
    double bulletSpeed = 20 - 3 * power;
    // Refines the travel time eight times: each pass predicts the target position at the current
    // time estimate, then recomputes the time from the distance to that point.
    double time = scan.getDistance() / bulletSpeed;
    double targetX = target.x;
    double targetY = target.y;
    for (int i = 0; i < 8; i++) {
      double[] future =
          target.positionAfter(time, robot.getBattleFieldWidth(), robot.getBattleFieldHeight());
      targetX = future[0];
      targetY = future[1];
      time = Math.hypot(targetX - robot.getX(), targetY - robot.getY()) / bulletSpeed;
    }
    double firingAngle =
        Math.atan2(targetX - robot.getX(), targetY - robot.getY());
    double direction = target.lateralSpeed >= 0 ? 1 : -1;
    // For power 1.6 the bullet speed is 15.2 and this gives asin(8 / 15.2) ≈ 0.55 rad, since 8 is
    // the top robot speed in Robocode.
    double maxEscapeAngle = Math.asin(Math.min(1.0, Rules.MAX_VELOCITY / bulletSpeed));
    // Expresses the intercept angle as a guess factor so it can be mixed with the learned one.
    double intercept =
        EnemyTracker.clamp(
            Utils.normalRelativeAngle(firingAngle - absoluteBearing) / Math.max(0.001, maxEscapeAngle)
                * direction,
            -1.0,
            1.0);
    Prediction learned = predict(target.name, target.features());
    // Linear blend: at confidence 0.84 the learned factor dominates, and at 0, with no samples,
    // the intercept is used as is.
    double guessFactor =
        intercept * (1.0 - learned.confidence) + learned.guessFactor * learned.confidence;
    double aimAngle = Utils.normalRelativeAngle(
        absoluteBearing + guessFactor * maxEscapeAngle * direction
            - robot.getGunHeadingRadians());
    robot.setTurnGunRightRadians(aimAngle);
    // Allowed aim error shrinks with range: about 0.045 rad at 400 px.
    double maxGunAngle = Math.atan2(18.0, Math.max(1, scan.getDistance()));
    if (robot.getGunHeat() == 0 && Math.abs(aimAngle) <= maxGunAngle
        && robot.getEnergy() > power) {
      return robot.setFireBullet(power);
    }
    return null;
  }

  /**
   * Ranks samples by weighted distance, spreads neighbours over 31 bins, picks the smoothed peak
   * and refines it by a local mean.
   */
  private Prediction predict(String name, double[] features) {
    ArrayList<Sample> samples = data.get(name);
    if (samples == null || samples.isEmpty()) {
      return new Prediction(0, 0);
    }
    ArrayList<Neighbor> nearest = new ArrayList<Neighbor>();
    for (Sample sample : samples) {
      double distance = distanceSquared(features, sample.features);
      int insertAt = nearest.size();
      // Insertion sort keeps nearest ordered by ascending distance, trimmed to NEIGHBORS entries.
      while (insertAt > 0 && nearest.get(insertAt - 1).distance > distance) {
        insertAt--;
      }
      if (insertAt < NEIGHBORS) {
        nearest.add(insertAt, new Neighbor(sample, distance));
        if (nearest.size() > NEIGHBORS) {
          nearest.remove(nearest.size() - 1);
        }
      }
    }
    double[] hit = new double[BINS];
    double total = 0;
    for (Neighbor neighbor : nearest) {
      // Older samples fade: one 700 sequence numbers old gets weight e^-1 ≈ 0.37.
      double recency = Math.exp(-(sampleNumber - neighbor.sample.sequence) / 700.0);
      double weight = Math.exp(-neighbor.distance / 0.22) * recency;
      total += weight;
      // Guess factor 0.4 centers at bin 21, and its kernel covers bins 19 to 23.
      double center = (neighbor.sample.guessFactor + 1) * MIDDLE;
      int centerBin = (int) Math.round(center);
      for (int bin = Math.max(0, centerBin - 2);
          bin <= Math.min(BINS - 1, centerBin + 2);
          bin++) {
        double delta = bin - center;
        hit[bin] += weight * Math.exp(-0.5 * delta * delta / 1.5);
      }
    }
    int best = MIDDLE;
    double bestScore = -1;
    for (int i = 0; i < BINS; i++) {
      double score = 0;
      // Scores each bin by a Gaussian window over its five neighbours, so a broad cluster beats a
      // single spike.
      for (int j = Math.max(0, i - 2); j <= Math.min(BINS - 1, i + 2); j++) {
        double delta = j - i;
        score += hit[j] * Math.exp(-0.5 * delta * delta / 2.0);
      }
      if (score > bestScore) {
        bestScore = score;
        best = i;
      }
    }
    double mean = 0;
    double mass = 0;
    for (int i = Math.max(0, best - 3); i <= Math.min(BINS - 1, best + 3); i++) {
      mean += i * hit[i];
      mass += hit[i];
    }
    // A local mean at bin 21 converts back to (21 - 15) / 15 = 0.4.
    double peak = mass == 0 ? 0 : (mean / mass - MIDDLE) / MIDDLE;
    // Rises with neighbour count and total weight, capped at 0.84: 9 neighbours with total weight
    // 3 give 0.5 × 0.5 = 0.25.
    double confidence = Math.min(0.84, (nearest.size() / 18.0) * (total / (total + 3.0)));
    return new Prediction(peak, confidence);
  }

  private double distanceSquared(double[] a, double[] b) {
    double sum = 0;
    for (int i = 0; i < a.length; i++) {
      double diff = a[i] - b[i];
      sum += FEATURE_WEIGHTS[i] * diff * diff;
    }
    return sum;
  }

  /**
   * Base power falls with range: 1.6 at 400 px, and range is floored at 120 so close targets reach
   * the cap of 3.0.
   */
  private double choosePower(AdvancedRobot robot, double distance, double energy) {
    double power = Math.min(Rules.MAX_BULLET_POWER, 500.0 / Math.max(120.0, distance) + 0.35);
    // Against several opponents power stays lower, and lower again when this robot's own energy is
    // under 30.
    if (robot.getOthers() > 1) {
      power = Math.min(power, energy <= 8 ? 1.5 : 1.2);
      if (robot.getEnergy() < 30) power = Math.min(power, 0.8);
    } else if (robot.getEnergy() < 15) {
      power = Math.min(power, 1.4);
    }
    // A nearly dead target needs only a small hit: energy 2 limits power to 0.5.
    if (energy <= 4) {
      power = Math.min(power, Math.max(Rules.MIN_BULLET_POWER, energy / 4.0));
    }
    return Math.max(Rules.MIN_BULLET_POWER, power);
  }

  private static final class Sample {
    final double[] features;
    final double guessFactor;
    final long sequence;

    Sample(double[] f, double gf, long s) {
      features = f;
      guessFactor = gf;
      sequence = s;
    }
  }

  private static final class Neighbor {
    final Sample sample;
    final double distance;

    Neighbor(Sample s, double d) {
      sample = s;
      distance = d;
    }
  }

  private static final class Prediction {
    final double guessFactor;
    final double confidence;

    Prediction(double gf, double c) {
      guessFactor = gf;
      confidence = c;
    }
  }
}

/*
 * Serves the KNN model bundled with the robot, in the format KnnTargeting.loadModel reads. No
 * trained model came with the sources, so the bundled one is the plainest valid model: version 3
 * with no samples and no aim history. The bytes live in this class rather than in a class-path
 * resource, since a robot reading its own jar is denied by Robocode's security manager.
 */
package pi;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

final class KnnSeed {
  /**
   * Magic "PBKN", version 3, sequence 0, no enemies and no aim-history enemies: 24 bytes.
   */
  private static final byte[] MODEL = {
    'P', 'B', 'K', 'N',
    0, 0, 0, 3,
    0, 0, 0, 0, 0, 0, 0, 0,
    0, 0, 0, 0,
    0, 0, 0, 0
  };

  private KnnSeed() {}

  static InputStream open() {
    return new ByteArrayInputStream(MODEL);
  }
}

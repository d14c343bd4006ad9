/*
 * Runs PineappleBot in real battles of the Robocode engine, on the Robocode home that the build
 * lays out (system property robocode.home), against Robocode's sample robots.
 */
package pi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import robocode.BattleResults;
import robocode.control.BattleSpecification;
import robocode.control.BattlefieldSpecification;
import robocode.control.RobocodeEngine;
import robocode.control.events.BattleAdaptor;
import robocode.control.events.BattleCompletedEvent;
import robocode.control.events.TurnEndedEvent;
import robocode.control.snapshot.IRobotSnapshot;
import robocode.util.Utils;

public class BattleTest {
  private static final String BOT = "pi.PineappleBot*";

  /** Collects what a battle shows of PineappleBot: console, results, colour, radar and range. */
  static final class Battle extends BattleAdaptor {
    final StringBuilder console = new StringBuilder();
    BattleResults results;
    int bodyColor;
    int duelTurns;
    int radarOnEnemy;
    double distanceSum;

    Battle(String opponents, int rounds) {
      System.setProperty("RANDOMSEED", "42");
      RobocodeEngine.setLogMessagesEnabled(false);
      RobocodeEngine engine = new RobocodeEngine(new File(System.getProperty("robocode.home")));
      engine.addBattleListener(this);
      engine.runBattle(new BattleSpecification(rounds, new BattlefieldSpecification(800, 600),
          engine.getLocalRepository(BOT + "," + opponents)), true);
      engine.close();
    }

    @Override
    public void onTurnEnded(TurnEndedEvent event) {
      IRobotSnapshot[] robots = event.getTurnSnapshot().getRobots();
      IRobotSnapshot bot = robots[0];
      console.append(bot.getOutputStreamSnapshot());
      bodyColor = bot.getBodyColor();
      // From turn 30 on, in a duel with both alive: is the radar within its lock of the enemy?
      if (robots.length == 2 && event.getTurnSnapshot().getTurn() >= 30
          && bot.getState().isAlive() && robots[1].getState().isAlive()) {
        double dx = robots[1].getX() - bot.getX();
        double dy = robots[1].getY() - bot.getY();
        double off = Utils.normalRelativeAngle(Math.atan2(dx, dy) - bot.getRadarHeading());
        duelTurns++;
        distanceSum += Math.hypot(dx, dy);
        if (Math.abs(off) <= Math.PI / 4) radarOnEnemy++;
      }
    }

    @Override
    public void onBattleCompleted(BattleCompletedEvent event) {
      results = event.getIndexedResults()[0];
    }
  }

  /** Jobs 1, 2 and 4 in melee: the bundled model loads, the robot starts, fires, hits and scores. */
  @Test
  public void fightsAndScoresInMelee() {
    Battle battle = new Battle("sample.SpinBot,sample.Tracker,sample.Walls,sample.Crazy", 3);
    assertFalse(battle.console.toString(),
        battle.console.toString().contains("could not load its bundled KNN model"));
    assertFalse(battle.console.toString(), battle.console.toString().contains("Exception"));
    assertEquals(BOT, battle.results.getTeamLeaderName());
    assertEquals(0xFFF6BE2D, battle.bodyColor);
    assertTrue("bullet damage " + battle.results.getBulletDamage(), battle.results.getBulletDamage() > 0);
    assertTrue("score " + battle.results.getScore(), battle.results.getScore() > 0);
  }

  /** Jobs 6 and 7 one on one: the radar stays locked on the enemy and the range is kept. */
  @Test
  public void keepsRadarLockAndRangeInDuel() {
    Battle battle = new Battle("sample.Walls", 2);
    assertTrue("duel turns " + battle.duelTurns, battle.duelTurns > 100);
    assertTrue("radar on enemy " + battle.radarOnEnemy + " of " + battle.duelTurns,
        battle.radarOnEnemy >= battle.duelTurns * 0.95);
    double meanDistance = battle.distanceSum / battle.duelTurns;
    assertTrue("mean distance " + meanDistance, meanDistance > 250 && meanDistance < 550);
    assertTrue("bullet damage " + battle.results.getBulletDamage(), battle.results.getBulletDamage() > 0);
  }
}

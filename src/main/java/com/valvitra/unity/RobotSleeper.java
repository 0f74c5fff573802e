package com.valvitra.unity;

import com.valvitra.common.Robot;

/**
 * Helps sleep a robot.
 */
class RobotSleeper {
  private RobotRegistry robotLookup;

  public RobotSleeper(RobotRegistry robotLookup) {
    this.robotLookup = robotLookup;
  }

  /**
   * Send a sleep command.
   * @param id The ID of the robot.
   * @param sleepType The type of sleep to perform.
   */
  public void sleepRobot(String id, int sleepType) {
    // Lookup goes through the registry, so only robots the bridge currently holds can be slept.
    Robot robot = robotLookup.getRobotForId(id);
    if (robot != null) {
      robot.sleep(sleepType);
    }
  }
}

package com.valvitra.unity;

import com.valvitra.common.Robot;

/**
 * A wrapper interface to look up robots based on identifier.
 */
interface RobotRegistry {
  /**
   * Get a robot instance that corresponds to the given identifier.
   *
   * @param identifier Identifier to find a robot for
   * @return {@code null} if robot wasn't found by bridge, or robot that's found.
   */
  Robot getRobotForId(String identifier);
}

package com.valvitra.unity;

import com.valvitra.common.DLog;
import com.valvitra.le.DiscoveryAgentLE;
import com.valvitra.le.connectstrategy.ConnectByNameStrategy;
import com.valvitra.le.connectstrategy.ConnectStrategy;
import com.valvitra.le.connectstrategy.NoConnectStrategy;
import com.valvitra.le.connectstrategy.ProximityAndIfOneConnectStrategy;
import com.valvitra.le.connectstrategy.ProximityConnectStrategy;

/**
 * Helper class to maintain setting up correct connection strategies.
 */
class ConnectStrategyHelper {
  /**
   * Attach the connection strategy to the DiscoveryAgent.
   * Based on the value passed through from unity, build the correct connection strategy.
   *
   * @param connectStrategyTypeValue The value to be passed ot the {@link #createStrategy(byte)} function
   * @param leAgent The LE agent to tie the strategy to
   */
  public static void setConnectStrategy(byte connectStrategyTypeValue, final DiscoveryAgentLE leAgent) {
    // A null strategy from an unknown value leaves the agent's current strategy in place.
    ConnectStrategy connectStrategy = createStrategy(connectStrategyTypeValue);
    if (connectStrategy != null) {
      DLog.v("Setting connect strategy to: " + connectStrategy);
      leAgent.setConnectStrategy(connectStrategy);
    }
  }

  /**
   * Based on the value in the identifier, build a connect strategy to set
   *
   * @param value Value representing one of the {@link com.valvitra.unity.ConnectStrategyHelper.ConnectStrategyType} enum
   * @return The built {@link com.valvitra.le.connectstrategy.ConnectStrategy}
   */
  private static ConnectStrategy createStrategy(byte value) {
    ConnectStrategy reference = null;
    if (value == ConnectStrategyType.NONE.getValue()) {
      reference = new NoConnectStrategy();
    } else if (value == ConnectStrategyType.PROXIMITY.getValue()) {
      reference = new ProximityConnectStrategy();
    } else if (value == ConnectStrategyType.PROXIMITYANDIFONE.getValue()) {
      reference = new ProximityAndIfOneConnectStrategy();
    } else if (value == ConnectStrategyType.NAME.getValue()) {
      reference = new ConnectByNameStrategy();
    } else {
      // Any value other than 0 to 3 ends here and yields null.
      DLog.e("Invalid identifier %d for getting connection strategy", value);
    }

    return reference;
  }

  /**
   * If there is a {@link com.valvitra.le.connectstrategy.ProximityConnectStrategy} or subclass connection strategy,
   * set the signal strength threshold
   *
   * @param threshold The new signal strength threshold
   * @param leAgent The {@link com.valvitra.le.DiscoveryAgentLE} to acquire the strategy from.
   */
  public static void setSignalStrengthThreshold(float threshold, final DiscoveryAgentLE leAgent) {
    ConnectStrategy reference = leAgent.getConnectStrategy();
    // instanceof is false for null, so with no strategy set the threshold is dropped, as it is for
    // any other strategy type.
    if(reference instanceof ProximityConnectStrategy) {
      ((ProximityConnectStrategy) reference).setSignalStrengthThreshold(threshold);
    } else if (reference instanceof ProximityAndIfOneConnectStrategy) {
      ((ProximityAndIfOneConnectStrategy) reference).setSignalStrengthThreshold(threshold);
    }
  }

  /**
   * Assuming the {@code leAgent}'s connection strategy
   * is set to {@link com.valvitra.le.connectstrategy.ConnectByNameStrategy}, set the name to given name
   *
   * @param name The name to connect to
   * @param leAgent The DiscoveryAgentLE to have its strategy edited.
   */
  public static void setRobotName(String name, final DiscoveryAgentLE leAgent) {
    ConnectStrategy reference = leAgent.getConnectStrategy();

    // A null name also takes the else branch and leaves any earlier name untouched.
    if (reference instanceof ConnectByNameStrategy && name != null) {
      ((ConnectByNameStrategy) reference).setName(name);
    } else {
      DLog.e("Skipping connect by name because strategy is not set for name " + name);
    }
  }

  /**
   * Numbers must match the bytes Unity passes to setConnectStrategy, and they are stored narrowed
   * to byte.
   */
  private enum ConnectStrategyType {
    NONE(0),				// No connect is made
    PROXIMITY(1),
    PROXIMITYANDIFONE(2),
    NAME(3);

    ConnectStrategyType(int value) { this.value = (byte)value; }

    public byte getValue() { return value; }

    private byte value;
  }
}

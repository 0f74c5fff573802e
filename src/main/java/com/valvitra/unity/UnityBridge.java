/*
 * Exposes the robot SDK to Unity. Unity code calls the public methods with a robot identifier or a
 * protocol number, and results go back through the native deliver and update methods in the
 * unity_bridge library. sharedBridge builds a single bridge, which takes its Context from Unity's
 * current activity and owns a classic discovery agent plus, on API 18 and later, an LE agent.
 * Discovery and state-change listeners fill robotsById, which the id-based calls read. Connection
 * states, responses, async messages and radio acks are turned into byte codes before they cross to
 * native code, and connection strategy and radio descriptor settings go to the LE agent only.
 */
package com.valvitra.unity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.valvitra.async.AsyncMessage;
import com.valvitra.classic.DiscoveryAgentClassic;
import com.valvitra.classic.RobotClassic;
import com.valvitra.command.ByteCommand;
import com.valvitra.common.DLog;
import com.valvitra.common.DiscoveryAgent;
import com.valvitra.common.DiscoveryAgentEventListener;
import com.valvitra.common.DiscoveryException;
import com.valvitra.common.ResponseListener;
import com.valvitra.common.Robot;
import com.valvitra.common.RobotChangedStateListener;
import com.valvitra.common.internal.session.V1Session;
import com.valvitra.common.utilities.ApplicationLifecycleMonitor;
import com.valvitra.common.utilities.LocationServicesEnabledMonitor;
import com.valvitra.common.utilities.binary.ByteUtil;
import com.valvitra.le.DiscoveryAgentLE;
import com.valvitra.le.RadioDescriptor;
import com.valvitra.le.RobotLE;
import com.valvitra.le.RobotLeRadioAckDelegate;
import com.valvitra.le.RobotRadioDescriptor;
import com.valvitra.response.DeviceResponse;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Bridge between the Unity engine and the robot SDK.
 *
 */
public class UnityBridge implements DiscoveryAgentEventListener, ResponseListener, RobotLeRadioAckDelegate, RobotRegistry {

  static {
    // Loads the native library when the class is initialized, before any of the native methods
    // below can be called.
    System.loadLibrary("unity_bridge");
  }

  /**
   * Allowable commands to be interpreted and sent to a robot instance.
   */
  private enum CommandFlag {
    /**
     * Bit masks tested against the commandFlag argument of sendCommand.
     */
    REQUESTS_RESPONSE(0x01),
    RESET_INACTIVITY_TIMEOUT(0x02);

    CommandFlag(int value) {
      this.value = value;
    }

    private int value;

    public int getValue() {
      return value;
    }
  }

  /**
   * The Unity logging tag.
   */
  private static final String LOG_TAG = "obx-bridge";

  /**
   * The UnityPlayer full-qualified class name.
   */
  private static final String UNITY_PLAYER_CLASS = "com.unity3d.player.UnityPlayer";

  /**
   * The name of the field for the Unity player's current activity.
   */
  private static final String CURRENT_ACTIVITY_FIELD = "currentActivity";

  /**
   * Singleton instance.
   */
  private static UnityBridge instance;

  /**
   * Byte codes sent to Unity through deliverNotification; getValue narrows to a signed byte, so
   * RADIO_ACK's 0xAC arrives as -84.
   */
  private enum ConnectionState {
    CONNECTING(0),
    CONNECTED(1),
    ONLINE(2),
    OFFLINE(3),
    DISCONNECTED(4),
    FAILED_CONNECT(5),
    RADIO_ACK(0xAC);

    public byte getValue() {
      return (byte)value;
    }

    private int value;

    ConnectionState(int value) {
      this.value = value;
    }
  }

  /**
   * Translates SDK state notifications into the codes above; it is filled by an anonymous HashMap
   * subclass initializer and has entries for six notification types.
   */
  private static Map<RobotChangedStateListener.RobotChangedStateNotificationType, ConnectionState> stateMap =
          new HashMap<RobotChangedStateListener.RobotChangedStateNotificationType, ConnectionState>() {{
            put(RobotChangedStateListener.RobotChangedStateNotificationType.Connecting, ConnectionState.CONNECTING);
            put(RobotChangedStateListener.RobotChangedStateNotificationType.Connected, ConnectionState.CONNECTED);
            put(RobotChangedStateListener.RobotChangedStateNotificationType.Online, ConnectionState.ONLINE);
            put(RobotChangedStateListener.RobotChangedStateNotificationType.Offline, ConnectionState.OFFLINE);
            put(RobotChangedStateListener.RobotChangedStateNotificationType.Disconnected,
                    ConnectionState.DISCONNECTED);
            put(RobotChangedStateListener.RobotChangedStateNotificationType.FailedConnect,
                    ConnectionState.FAILED_CONNECT);
          }};

  /**
   * Stays null below API 18, so the LE-specific methods check it before use.
   */
  private DiscoveryAgentLE leAgent;
  private DiscoveryAgentClassic classicAgent;
  /**
   * Unity's current activity, used to start discovery and to query location services.
   */
  private final Context context;
  private final RobotSleeper sleeper;
  /**
   * Robots keyed by identifier: added on LE discovery, on Connected and on radio ack, and removed
   * on Disconnected; the id-based calls from Unity look robots up here.
   */
  private final Map<String, Robot> robotsById;

  /**
   * Starts as an empty id and -128, the smallest byte value; a report goes to Unity whenever a
   * newly discovered LE robot's id or reading differs from the stored pair.
   */
  private String closestRobotId = "";
  private int closestSignalStrength = -128;

  /**
   * Native callbacks.
   */
  private native void deliverBluetoothState(final int state);
  /**
   * Each callback takes the robot identifier first, the same string Unity passes back into
   * connectRobot, sendCommand and the other id-based methods.
   */
  private native void deliverNotification(final String id, final int robotType, final byte state);
  private native void deliverResponse(final String id, final byte responseType, final byte deviceID,
                                      final byte commandID, final byte[] body);
  private native void deliverAsyncMessage(final String id, final byte deviceID,
                                          final byte commandID, final byte[] body);

  private native void updateSignalStrength(final String id, final int robotType, final int signalStrength);


  /**
   * The Unity bridge is a singleton, access it through sharedBridge().
   *
   * @see com.valvitra.unity.UnityBridge#sharedBridge()
   */
  private UnityBridge() {
    Log.v(LOG_TAG, "UnityBridge( sam was here )");
    robotsById = new HashMap<String, Robot>();

    try {
      // currentActivity is a static field of UnityPlayer, hence get(null); outside a Unity app the
      // lookup fails and is rethrown as the unchecked UnityBridgeInitializationException, so
      // sharedBridge never stores an instance.
      context = (Context)(Class.forName(UNITY_PLAYER_CLASS).getField(CURRENT_ACTIVITY_FIELD).get(null));
    } catch (ClassNotFoundException e) {
      throw new UnityBridgeInitializationException("Cannot find unity player class!");
    } catch (NoSuchFieldException e) {
      throw new UnityBridgeInitializationException("Cannot find current activity field on unity player class!");
    } catch (IllegalAccessException e) {
      throw new UnityBridgeInitializationException("Cannot access current activity field on unity player class!");
    }

    // The sleeper resolves ids through this bridge's getRobotForId, so it can only reach robots in
    // robotsById.
    sleeper = new RobotSleeper(this);

    // Passes Byte.MAX_VALUE (127) as the session's maximum sequence number.
    V1Session.setMaxSequenceNumber(Byte.MAX_VALUE);

    classicAgent = new DiscoveryAgentClassic();
    registerStateListener(classicAgent);

    // The Bluetooth LE APIs arrived in API 18 (JELLY_BEAN_MR2); on older devices only the classic
    // agent exists.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
      leAgent = new DiscoveryAgentLE();
      registerStateListener(leAgent);
    }
  }

  private void registerStateListener(final DiscoveryAgent agent) {
    Log.v(LOG_TAG, "registerForStateNotifications(" + agent + ")");
    // Each state change of a robot on this agent passes through this listener, which updates
    // robotsById and the listeners first and then forwards the mapped code to Unity.
    agent.addRobotStateListener(new RobotChangedStateListener() {
      @Override
      public void handleRobotChangedState(Robot robot, RobotChangedStateNotificationType robotChangedStateNotificationType) {
        Log.i(LOG_TAG, robot + " connect state changed to " + robotChangedStateNotificationType);

        String id = robot.getIdentifier();
        byte robotType = getRobotTypeCode(robot);

        switch (robotChangedStateNotificationType) {
          case Connected:
            // Registering as response listener routes this robot's replies and async messages to
            // handleResponse and handleAsyncMessage.
            robotsById.put(id, robot);
            robot.addResponseListener(UnityBridge.this);
            break;

          case Online:
            if (robot instanceof RobotLE) {
              RobotLE robotLE = (RobotLE) robot;

              try {
                // getDeclaredMethod searches only the robot's runtime class, not its superclasses;
                // setAccessible allows the call even if the method is not public.
                Method getter = robotLE.getClass().getDeclaredMethod("getMaintainBackgroundConnection");
                getter.setAccessible(true);
                Boolean maintainsBackground = (Boolean) getter.invoke(robotLE);

                if (!maintainsBackground) {
                  ApplicationLifecycleMonitor lifecycleMonitor =
                          ApplicationLifecycleMonitor.getInstance();

                  // A robot that does not keep a background connection is put to sleep while the
                  // app is in the background, and the early return means Unity never hears of the
                  // Online state.
                  if (lifecycleMonitor.applicationIsBackground()) {
                    Log.w(LOG_TAG, "Kicking robot out, app is not active to receive connection");
                    robot.sleep(0x02);
                    return;
                  }
                }
              } catch (NoSuchMethodException e) {
                // On any reflection failure the break skips the radio-ack listener but the Online
                // notification is still delivered.
                Log.e(LOG_TAG, "Could not get maintain getter!");
                break;
              } catch (IllegalAccessException e) {
                Log.e(LOG_TAG, "Could not access maintain getter!");
                break;
              } catch (InvocationTargetException e) {
                Log.e(LOG_TAG, "Could not invoke on target: " + e.getMessage());
                break;
              }

              // Radio acks for this robot will arrive at handleACK.
              robotLE.addRadioAckListener(UnityBridge.this);
            }
            break;

          case Disconnected:
            robotsById.remove(robot.getIdentifier());
            // Stops this robot's responses from reaching the bridge once it is gone.
            robot.removeResponseListener(UnityBridge.this);
            break;
        }

        // Reached for every state except the background-sleep case, including Connecting and
        // Offline, which the switch leaves alone.
        deliverNotification(id, robotType, stateMap.get(robotChangedStateNotificationType).getValue());
      }
    });
  }

  @Override
  public void handleResponse(DeviceResponse deviceResponse, Robot robot) {
    // Forwards the response fields unchanged, tagged with the robot's identifier.
    deliverResponse(robot.getIdentifier(), deviceResponse.getResponseCode(), deviceResponse.getDeviceId(),
            deviceResponse.getCommandId(), deviceResponse.getData());
  }

  @Override
  public void handleStringResponse(String s, Robot robot) {
    // String responses are only logged, as hex bytes and as text, and never reach Unity.
    Log.e(LOG_TAG, "StringResponse - Bytes: " + ByteUtil.byteArrayToHex(s.getBytes()));
    Log.e(LOG_TAG, "StringResponse - " + s);
  }

  @Override
  public void handleAsyncMessage(AsyncMessage asyncMessage, Robot robot) {
    // Async messages carry no response code, so only the device id, command id and data are
    // forwarded.
    deliverAsyncMessage(robot.getIdentifier(), asyncMessage.getDeviceId(), asyncMessage.getCommandId(), asyncMessage.getData());
  }

  @Override
  public void handleRobotsAvailable(List<Robot> robots) {
    // Only handle one at a time.
    Robot availableRobot = new ArrayList<Robot>(robots).get(0);

    if (availableRobot instanceof RobotLE) {
      RobotLE robotLE = (RobotLE) availableRobot;

      // Registering the robot at discovery lets Unity call connectRobot with its id before it has
      // connected.
      robotsById.put(robotLE.getIdentifier(), robotLE);

      int newSignalStrength = (int) robotLE.getSignalQuality();

      // Reports only on change: after the initial pair, robot A at -60 is reported, A again at -60
      // is not, and A at -55 or robot B at -60 is.
      if (newSignalStrength != closestSignalStrength || !closestRobotId.equals(robotLE.getIdentifier())) {
        closestSignalStrength = newSignalStrength;
        closestRobotId = robotLE.getIdentifier();

        DLog.v(String.format("New closest, Name: %s, Signal Quality: %d", robotLE.getName(), newSignalStrength));

        updateSignalStrength(robotLE.getIdentifier(), getRobotTypeCode(robotLE), closestSignalStrength);
      }
    } else if (availableRobot instanceof RobotClassic) {
      DLog.v("Connecting classic robot: " + availableRobot);
      // Classic robots are connected as soon as they are found instead of being reported to Unity.
      classicAgent.connect(availableRobot);
    }
  }

  /**
   * Notify where radio acks have occurred.
   *
   * @param robot Robot which has just been "fully" connected.
   */
  @Override
  public void handleACK(Robot robot) {
    // Makes sure the robot is in robotsById, then reports RADIO_ACK's code for it.
    robotsById.put(robot.getIdentifier(), robot);
    deliverNotification(robot.getIdentifier(), getRobotTypeCode(robot), ConnectionState.RADIO_ACK.getValue());
  }

  /**
   * Subscribes the bridge to discoveries before starting; returns false for a null agent or when
   * startDiscovery throws DiscoveryException.
   */
  private boolean startAgent(DiscoveryAgent discoveryAgent) {
    boolean toReturn = false;
    if(discoveryAgent != null) {
      try {
        discoveryAgent.addDiscoveryListener(this);
        discoveryAgent.startDiscovery(context);
        toReturn = true;
      } catch (DiscoveryException e) {
        e.printStackTrace();
      }
    }
    return toReturn;
  }

  /**
   * A null agent, as the LE agent is below API 18, is ignored.
   */
  private void stopAgent(DiscoveryAgent discoveryAgent) {
    if(discoveryAgent != null) {
      discoveryAgent.removeDiscoveryListener(this);
      discoveryAgent.stopDiscovery();
    }
  }

  @Override
  public Robot getRobotForId(String id) {
    return robotsById.get(id);
  }

  // Robot type code reported to Unity, chosen by the LE robot's name prefix.
  private byte getRobotTypeCode(Robot robot) {
    // Non-LE robots, and LE robots whose name matches none of the prefixes, get 0x03; for example
    // an LE robot named "BB-1234" gets 30.
    int type = 0x03;
    if (robot instanceof RobotLE){
      if (robot.getName().startsWith("2B")) {
        type = 0x0A;
      } else if (robot.getName().startsWith("BB")) {
        type = 30;
      } else if (robot.getName().startsWith("1C")) {
        type = 40;
      } else if (robot.getName().startsWith("SK")) {
        type = 50;
      }
    }

    return (byte)type;
  }

  /**
   * Creates the bridge on the first call; later calls return the same instance.
   */
  public static UnityBridge sharedBridge() {
    if (UnityBridge.instance == null) {
      Log.v(LOG_TAG, "Singleton is NULL - creating");
      UnityBridge.instance = new UnityBridge();
    }

    return UnityBridge.instance;
  }

  /**
   * Protocol values: 1 is classic, 2 is LE, anything else gives null; 2 also gives null below API
   * 18.
   */
  public DiscoveryAgent getDiscoveryAgent(int discoveryAgentProtocolValue) {
    DiscoveryAgent agent;
    switch (discoveryAgentProtocolValue) {
      case 1: agent = classicAgent; break;
      case 2: agent = leAgent; break;
      default: agent = null;
    }
    return agent;
  }

  /**
   * Protocol values: 0 is both agents, 1 is classic, 2 is LE; the result is true only if each
   * requested agent started.
   */
  public boolean startDiscovery(int discoveryAgentProtocolValue) {
    boolean success = true;
    switch (discoveryAgentProtocolValue) {
      case 0:
        if (!startAgent(classicAgent) || !startAgent(leAgent)) { success = false;}
        break;
      case 1:
        success = startAgent(classicAgent);
        break;
      case 2:
        success = startAgent(leAgent);
        break;
      default:
        DLog.e(LOG_TAG, "Invalid start discovery protocol: " + discoveryAgentProtocolValue);
        success = false;
    }
    return success;
  }

  /**
   * Uses the same protocol values as startDiscovery; unknown values are only logged.
   */
  public void stopDiscovery(int discoveryAgentProtocolValue) {
    switch (discoveryAgentProtocolValue) {
      case 0:
        stopAgent(classicAgent);
        stopAgent(leAgent);
        break;
      case 1:
        stopAgent(classicAgent);
        break;
      case 2:
        stopAgent(leAgent);
        break;
      default:
        DLog.e(LOG_TAG, "Invalid start discovery protocol: " + discoveryAgentProtocolValue);
    }
  }

  public void connectRobot(String id) {
    Robot robot = getRobotForId(id);

    // An unknown id gives null, which matches neither branch, so nothing happens; LE robots also
    // need the LE agent.
    if (robot instanceof RobotLE && leAgent != null) {
      leAgent.connect(robot);
    } else if (robot instanceof RobotClassic) {
      classicAgent.connect(robot);
    }
  }

  public void disconnectRobot(String id) {
    Robot robot = getRobotForId(id);
    if (robot != null) {
      // Unknown ids are ignored; removal from robotsById waits for the Disconnected notification.
      robot.disconnect();
    }
  }

  public void sendCommand(String robotId, int commandFlag,
                           byte deviceType, byte commandId, byte[] bytes) {
    // Only the 0x01 bit is read: commandFlag 3 gives 3 & 1 = 1, so a response is requested, while
    // 2 gives 0 and none is.
    boolean requestsResponse = (commandFlag & CommandFlag.REQUESTS_RESPONSE.getValue()) == CommandFlag.REQUESTS_RESPONSE.getValue();

    ByteCommand command = new ByteCommand(requestsResponse, deviceType, commandId, bytes);
    Robot robot = getRobotForId(robotId);

    if (robot == null) {
      DLog.e("Attempted to send command to null robot!!!!!");
    } else {
      robot.sendCommand(command);
    }
  }

  public void requestBluetoothState() {
    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    // With no adapter, state 0 falls to the default branch and Unity receives 0.
    int state = bluetoothAdapter == null ? 0 : bluetoothAdapter.getState();
    Log.v(LOG_TAG, "getBluetoothState " + state);
    // Converts Android adapter states into the bridge's own codes; both transitional states share
    // one code.
    switch(state) {
      case BluetoothAdapter.STATE_ON:
        state = 5; break;
      case BluetoothAdapter.STATE_TURNING_ON:
      case BluetoothAdapter.STATE_TURNING_OFF:
        state = 1; break;
      case BluetoothAdapter.STATE_OFF:
        state = 4; break;
      default:
        state = 0;
    }
    deliverBluetoothState(state);
  }

  public void setMaxConnectedRobots(int robotProtocolValue, int max) {
    // Uses the same protocol values as startDiscovery; other values are ignored, and the LE
    // setting is skipped when there is no LE agent.
    switch (robotProtocolValue) {
      case 0:
        classicAgent.setMaxConnectedRobots(max);
        if (leAgent != null) {
          leAgent.setMaxConnectedRobots(max);
        }
        break;
      case 1:
        classicAgent.setMaxConnectedRobots(max);
        break;
      case 2:
        if (leAgent != null) {
          leAgent.setMaxConnectedRobots(max);
        }
        break;
    }
  }

  public static void setFullscreenView(final Activity activity) {
    // Posted to the main looper so the view change runs on the UI thread, whichever thread calls
    // this.
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        // Immersive sticky mode arrived in API 19 (KITKAT); older devices are left unchanged.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
          View view = activity.findViewById(android.R.id.content);
          view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                  | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                  | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
      }
    });
  }

  public void sleep(String robotId, byte sleepMode) {
    // The byte is widened to int; the sleeper ignores an unknown id.
    sleeper.sleepRobot(robotId, sleepMode);
  }

  public String getSerialNumber(String robotId) {
    Robot robot = robotsById.get(robotId);
    // Unknown ids give an empty string rather than null.
    return robot == null ? "" : robot.getSerialNumber();
  }

  public void setConnectStrategy(byte connectStrategyTypeValue) {
    if(leAgent != null) {
      // Strategy codes 0 to 3 select none, proximity, proximity-and-if-one and by-name; any other
      // code logs and leaves the current strategy in place.
      ConnectStrategyHelper.setConnectStrategy(connectStrategyTypeValue, leAgent);
    }
  }

  public void setProximitySignalStrengthThreshold(float threshold) {
    if(leAgent != null) {
      // Takes effect only if the current strategy is one of the two proximity types, so call
      // setConnectStrategy with 1 or 2 first.
      ConnectStrategyHelper.setSignalStrengthThreshold(threshold, leAgent);
    }
  }

  public void setRadioDescriptor(byte type) {
    if(leAgent != null) {
      RadioDescriptor descriptor;

      if (type == RadioDescriptorType.ANYTHING.getValue()) {
        descriptor = new RobotRadioDescriptor();
      }
      else if (type == RadioDescriptorType.OLLIE.getValue()) {
        descriptor = RobotRadioDescriptor.getOllieDescriptor();
      }
      else if (type == RadioDescriptorType.BB8.getValue()) {
        RobotRadioDescriptor robotDescriptor = new RobotRadioDescriptor();
        // BB8 has no ready-made descriptor here, so one is built with the name prefix "BB-".
        robotDescriptor.setNamePrefixes(new String[] {"BB-"});
        descriptor = robotDescriptor;
      }
      else if (type == RadioDescriptorType.WE_BALL.getValue()) {
        descriptor = RobotRadioDescriptor.getWeBallDescriptor();
      }
      else if (type == RadioDescriptorType.SPRK_PLUS.getValue()) {
        descriptor = RobotRadioDescriptor.getSPRKPlusDescriptor();
      }
      else {
        // An invalid type returns before touching the agent, which keeps its current descriptor.
        DLog.e("Invalid identifier for radio descriptor: " + type);
        return;
      }

      leAgent.setRadioDescriptor(descriptor);
    }
  }

  public void setRobotNameToConnect(String robotName) {
    if (leAgent != null) {
      // Works only after setConnectStrategy(3) has installed the by-name strategy; otherwise, or
      // for a null name, the helper logs and changes nothing.
      ConnectStrategyHelper.setRobotName(robotName, leAgent);
    }
  }

  /**
   * Indicates if the location services functionality is enabled.
   *
   * @return 1 if they are enabled, or 0 if they are disabled
   */
  public int requestIsLocationServicesEnabled() {
    return LocationServicesEnabledMonitor.isLocationServicesEnabled(context) ? 1 : 0;
  }

  public static int getSDKMajorVersion() {
    return 0;
  }

  public static int getSDKMinorVersion() {
    return 0;
  }

  public static int getSDKBuildNumber() {
    return 0;
  }
}

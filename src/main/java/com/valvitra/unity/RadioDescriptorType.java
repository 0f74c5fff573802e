/*
 * Maps each radio descriptor kind to the byte code that the bridge's setRadioDescriptor compares
 * against.
 */
package com.valvitra.unity;

/**
 * Describes Bluetooth LE devices.
 */
enum RadioDescriptorType {
  ANYTHING(0),
  OLLIE(1),
  BB8(2),
  WE_BALL(3),
  SPRK_PLUS(4);

  private byte value;
  RadioDescriptorType(int value) { this.value = (byte)value; }

  public byte getValue() { return this.value; }
}

/*
 * Holds the fixed identifiers and byte codes for talking to the kit over Bluetooth LE: three UUIDs
 * and the frame header and footer bytes, plus one code per command. Each command code is paired
 * with a REVERT byte that is its bitwise complement. For example, 0x01 pairs with 0xfe and 0x15
 * pairs with 0xea. BleBusiness passes each pair together to KITService.sendKitCommand.
 */
package com.renvifen.kit.bleservice;

import java.util.UUID;

public class BLECommand {
	private static final String SERVICE_STR = "0000FFE0-0000-1000-8000-00805f9b34fb";
	/**
	 * The UUIDs are parsed once, when the class is loaded. A malformed string would make
	 * UUID.fromString throw during class initialization, so the first use of any constant would
	 * fail.
	 */
	public static final UUID KIT_SERVICE_UUID = UUID.fromString(SERVICE_STR);
	private static final String CHARAC_STR = "0000FFE1-0000-1000-8000-00805f9b34fb";
	public static final UUID KIT_CHARAC_UUID = UUID.fromString(CHARAC_STR);
	private static final String DESCRIPTOR_STR = "00002902-0000-1000-8000-00805f9b34fb";
	public static final UUID DESCRIPTOR_UUID = UUID.fromString(DESCRIPTOR_STR);

	/**
	 * These header and footer bytes are public for the code that frames a command. Nothing here
	 * combines them.
	 */
	public static final byte CMD_HEAD1 = 0x5a;
	public static final byte CMD_HEAD2 = 0x68;
	public static final byte CMD_FOOTER = 0x0a;
	
	/**
	 * Command codes run from 0x01 to 0x15 with no gaps. If you add a command, keep its REVERT
	 * equal to the complement so the pair stays consistent.
	 */
	public static final byte CMD_ELEVATOR_UP = 0x01;
	/**
	 * The (byte) cast is required because 0xfe is the int 254, which is outside the byte range.
	 * The cast stores it as -2.
	 */
	public static final byte CMD_ELEVATOR_UP_REVERT = (byte) 0xfe;
	
	public static final byte CMD_ELEVATOR_STOP = 0x02;
	public static final byte CMD_ELEVATOR_STOP_REVERT = (byte) 0xfd;
	
	public static final byte CMD_ELEVATOR_DOWN = 0x03;
	public static final byte CMD_ELEVATOR_DOWN_REVERT = (byte) 0xfc;
	
	public static final byte CMD_ELEVATOR_TURN_LEFT = 0x04;
	public static final byte CMD_ELEVATOR_TURN_LEFT_REVERT = (byte) 0xfb;
	
	public static final byte CMD_ELEVATOR_TURN_RIGHT = 0x05;
	public static final byte CMD_ELEVATOR_TURN_RIGHT_REVERT = (byte) 0xfa;
	
	public static final byte CMD_VOL_UP_41 = 0x06;
	public static final byte CMD_VOL_UP_41_REVERT = (byte) 0xf9;
	
	public static final byte CMD_VOL_DOWN_41 = 0x07;
	public static final byte CMD_VOL_DOWN_41_REVERT = (byte) 0xf8;
	
	public static final byte CMD_BASS_UP_41 = 0x08;
	public static final byte CMD_BASS_UP_41_REVERT = (byte) 0xf7;
	
	public static final byte CMD_BASS_DOWN_41 = 0x09;
	public static final byte CMD_BASS_DOWN_41_REVERT = (byte) 0xf6;
	
	public static final byte CMD_TREB_UP_41 = 0x0A;
	public static final byte CMD_TREB_UP_41_REVERT = (byte) 0xf5;
	
	public static final byte CMD_TREB_DOWN_41 = 0x0B;
	public static final byte CMD_TREB_DOWN_41_REVERT = (byte) 0xf4;
	
	public static final byte CMD_FROUNT_41 = 0x0C;
	public static final byte CMD_FROUNT_41_REVERT = (byte) 0xf3;
	
	public static final byte CMD_REAR_41 = 0x0D;
	public static final byte CMD_REAR_41_REVERT = (byte) 0xf2;
	
	public static final byte CMD_LEFT_41 = 0x0E;
	public static final byte CMD_LEFT_41_REVERT = (byte) 0xf1;
	
	public static final byte CMD_RIGHT_41 = 0x0F;
	public static final byte CMD_RIGHT_41_REVERT = (byte) 0xf0;
	
	public static final byte CMD_MUTE_41 = 0x10;
	public static final byte CMD_MUTE_41_REVERT = (byte) 0xef;
	
	public static final byte CMD_TV_DVD_21 = 0x11;
	public static final byte CMD_TV_DVD_21_REVERT = (byte) 0xee;
	
	public static final byte CMD_AUX_21 = 0x12;
	public static final byte CMD_AUX_21_REVERT = (byte) 0xed;
	
	public static final byte CMD_BT_21 = 0x13;
	public static final byte CMD_BT_21_REVERT = (byte) 0xec;
	
	public static final byte CMD_POWER_21 = 0x14;
	public static final byte CMD_POWER_21_REVERT = (byte) 0xeb;
	
	public static final byte CMD_LONG_PRESS = 0x15;
	public static final byte CMD_LONG_PRESS_REVERT = (byte) 0xea;
}

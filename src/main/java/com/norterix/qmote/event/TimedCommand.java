package com.norterix.qmote.event;

public class TimedCommand {
    String commandName;
    byte[] commandCode;
    String argument;
    long timestamp;

    public TimedCommand(String commandName, int commandCode, String argument,
					 long timestamp) {
        this.commandName = commandName;
        // Only the low 8 bits are kept, so a code of 0x1A5 becomes the byte 0xA5.
        this.commandCode = new byte[]{(byte) commandCode};
        this.argument = argument;
        this.timestamp = timestamp;
    }

    public String getCommandName() {
        return commandName;
    }

    /**
     * Returns the internal array, so writes to it change this command.
     */
    public byte[] getCommandCode() {
        return commandCode;
    }

    public String getArgument() {
        return argument;
    }

    public long getTimestamp() {
        return timestamp;
    }
    
}

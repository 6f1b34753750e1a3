/*
 * A fixed 16-byte record passed between the client and server processes: a command code and three
 * int parameters. Client-to-server codes are named CS, and server-to-client codes are named SC.
 * Error codes and 0/1 boolean values are meant to go in the parameter slots. pack writes the four
 * ints little-endian into bytes 0 to 15 of a caller-supplied buffer, and unpack reads them back
 * from the same offsets, so each undoes the other. Either method throws
 * ArrayIndexOutOfBoundsException on a buffer shorter than 16 bytes.
 */
package idv.aqua.bulldog;

// Server process to Client process. It means this message is send from server
// to client.
// SP == Server Process
// CP == Client Process

public class Message {
    
    // == The message between Server process and Client Process == /
    
    // heap out of memory
    public final static int ERROR_OUT_OF_MEM    = 1;
    /**
     * Error codes start at 1, so a parameter of 0 is never one of them.
     */
    public final static int ERROR_BUG            = 2;
    public final static int ERROR_DISK_FULL      = 3;
    public final static int ERROR_IO             = 4;
    
    /**
     * The record carries only ints, so booleans travel as 0 or 1.
     */
    public final static int BOOL_FALSE = 0;
    public final static int BOOL_TRUE  = 1; 
    
    // == Start Client Process to Server Process (CS) ==
    
    public final static int CMD_CS_STOP_SERVICE        = 28;

    // search message
    public final static int CMD_CS_SELECT_PROCESS      = 14;
    public final static int CMD_CS_SEARCH_NUMBER       = 15;
    public final static int CMD_CS_SET_SEARCH_RANGE    = 40;
    public final static int CMD_CS_FUZZY_START         = 30;
    public final static int CMD_CS_FUZZY_EQUAL         = 31;
    public final static int CMD_CS_FUZZY_NOT_EQUAL     = 32;
    public final static int CMD_CS_FUZZY_LARGER        = 33;
    public final static int CMD_CS_FUZZY_SMALLER       = 34;
    public final static int CMD_CS_CANCEL_SEARCH       = 20;
    public final static int CMD_CS_GET_RESULT_LIST     = 21;
    public final static int CMD_CS_KEEP_ALIVE          = 35;
    
    // lock unlcok mesage
    public final static int CMD_CS_LOCK                = 22;
    public final static int CMD_CS_UNLOCK              = 23;
    public final static int CMD_CS_ALTER               = 26;

    // reset message
    public final static int CMD_CS_RESET_SEARCH        = 24;
    public final static int CMD_CS_CLEAR_SEARCH        = 27;

    public final static int CMD_CS_SET_HOT_KEY         = 25;
    
    // lock list
    public final static int CMD_CS_CLEAR_LOCK_LIST     = 29;
    
    // cache info
    public final static int CMD_CS_SET_TEMP_PATH       = 36;
    
    public final static int CMD_CS_SET_SPEED           = 37;
    
    public final static int CMD_CS_SET_SDK_INT         = 38;
    
    public final static int CMD_CS_GET_MEMORY_CONTENT  = 39;
    
    // == End Client Process to Server Process (CS) ==

    // == Start Server process to Client Process (SC) ==
    public final static int CMD_SC_SEARCH_DONE         = 142;
    public final static int CMD_SC_RESULT_ITEM         = 143;
    public final static int CMD_SC_RESULT_END          = 144;
    public final static int CMD_SC_TARGET_DEAD         = 145;
    public final static int CMD_SC_SET_PATH_ACK        = 146;
    public final static int CMD_SC_REPORT_ERROR        = 147;
    public final static int CMD_SC_MEMORY_ITEM         = 148;
    // == End Server process to Client Process (SC) ==
    
    public Message() {
    }
    
    /**
     * Parameters not passed to a constructor keep their default of 0, and are still packed.
     */
    public Message(int command) {
        this.command = command;
    }
    
    public Message(int command, int param1) {
        this(command);
        this.param1 = param1;
    }
    
    public Message(int command, int param1, int param2) {
        this(command, param1);
        this.param2 = param2;
    }
    
    public Message(int command, int param1, int param2, int param3) {
        this(command, param1, param2);
        this.param3 = param3;
    }

    /**
     * Reads the first 16 bytes of the array; a shorter array throws.
     */
    public Message(byte[] bytes) {
        unpack(bytes);
    }
    
    /**
     * pack and unpack read and write these fields directly, in this order: command, param1,
     * param2, param3.
     */
    public int command;
    public int param1;
    public int param2;
    public int param3;
    
    public void pack(byte[] out) {
        // Least significant byte first. For example, 147 (0x93) packs as 0x93, 0, 0, 0, and
        // 0x01020304 packs as 04 03 02 01.
        out[ 0] = (byte)((command >> 0 ) & 0xFF);
        out[ 1] = (byte)((command >> 8 ) & 0xFF);
        out[ 2] = (byte)((command >> 16) & 0xFF);
        out[ 3] = (byte)((command >> 24) & 0xFF);
        
        out[ 4] = (byte)((param1 >> 0 ) & 0xFF);
        out[ 5] = (byte)((param1 >> 8 ) & 0xFF);
        out[ 6] = (byte)((param1 >> 16) & 0xFF);
        out[ 7] = (byte)((param1 >> 24) & 0xFF);
        
        out[ 8] = (byte)((param2 >> 0 ) & 0xFF);
        out[ 9] = (byte)((param2 >> 8 ) & 0xFF);
        out[10] = (byte)((param2 >> 16) & 0xFF);
        out[11] = (byte)((param2 >> 24) & 0xFF);
        
        out[12] = (byte)((param3 >> 0 ) & 0xFF);
        out[13] = (byte)((param3 >> 8 ) & 0xFF);
        out[14] = (byte)((param3 >> 16) & 0xFF);
        out[15] = (byte)((param3 >> 24) & 0xFF);
    }
    
    public void unpack(byte[] in) {
        // Java bytes are signed, so each byte widens with sign extension; the mask keeps only its
        // own eight bits. Since & binds tighter than |, each term is masked before the OR.
        // Example: (byte)0x93 widens to 0xFFFFFF93, and & 0xFF gives 147. The top byte needs no
        // mask, because shifting left by 24 pushes the extended bits out of the int.
        command = 
              (in[ 0] << 0 ) & 0x000000FF
            | (in[ 1] << 8 ) & 0x0000FF00
            | (in[ 2] << 16) & 0x00FF0000
            | (in[ 3] << 24);
        
        // param1 uses the same decoding at offset 4.
        param1 = 
              (in[ 4] << 0 ) & 0x000000FF
            | (in[ 5] << 8 ) & 0x0000FF00
            | (in[ 6] << 16) & 0x00FF0000
            | (in[ 7] << 24);
        
        // param2 uses the same decoding at offset 8.
        param2 = 
              (in[ 8] << 0 ) & 0x000000FF
            | (in[ 9] << 8 ) & 0x0000FF00
            | (in[10] << 16) & 0x00FF0000
            | (in[11] << 24);
        
        // param3 uses the same decoding at offset 12, the last four bytes of the record.
        param3 = 
              (in[12] << 0 ) & 0x000000FF
            | (in[13] << 8 ) & 0x0000FF00
            | (in[14] << 16) & 0x00FF0000
            | (in[15] << 24);
    }

}

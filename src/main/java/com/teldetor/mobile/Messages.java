/*
 * Holds the integer codes shared across the app: connection statuses, commands numbered from 0,
 * error codes from 0 to 31, and events, web messages and UI messages numbered from 100, 200 and
 * 300. getErrorMessage turns an error code into text for display or logging. The status, command
 * and error groups use overlapping numbers, so a code means something only together with the group
 * the receiver expects.
 */
package com.teldetor.mobile;

final class Messages {

    /**
     * Connection statuses run from 0 to 3 and share their numbers with the first commands and
     * error codes.
     */
    static final int STATUS_NONE = 0;
    static final int STATUS_CONNECTING = 1;
    static final int STATUS_CONNECTED = 2;
    static final int STATUS_DISCONNECTED = 3;

    /**
     * Command codes run from 0 to 20, but 6 and 13 are not assigned to any name.
     */
    static final int	VISIO_INIT		= 0;
    static final int	VISIO_DESTROY	= 1;
    static final int	VISIO_SET_SERVER= 2;
    static final int	VISIO_START		= 3;
    static final int	VISIO_CONNECT	= 4;
    static final int	VISIO_DISCONNECT= 5;
    static final int	VISIO_CALL		= 7;
    static final int	VISIO_CALL_MULTI= 8;
    static final int	VISIO_UNCALL	= 9;
    static final int	VISIO_JOIN	= 10;
    static final int	VISIO_GET_CAMERA_PARAMETERS = 11;
    static final int	VISIO_SET_CAMERA_PARAMETERS	= 12;
    static final int	VISIO_SEND_IMAGE	= 14;
    static final int	VISIO_USE_WHITEBOARD	= 15;
    static final int	VISIO_JOIN_MCU	= 17;
    static final int	VISIO_UNJOIN_MCU	= 18;
    static final  int VISIO_JOIN_WHITEBOARD = 19;
    static final  int VISIO_UNJOIN_WHITEBOARD = 20;
    /**
     * Declared last, but its value 16 fills the slot between VISIO_USE_WHITEBOARD and
     * VISIO_JOIN_MCU.
     */
    static final int VISIO_SET_VIDEO = 16;


    /**
     * Error codes run without gaps from 0 to 31, and getErrorMessage has a case for each of them.
     */
    static final int	ERROR_NONE		= 0;
    static final int	ERROR_NO_CONNECTION	= 1;
    static final int	ERROR_BAD_VERSION	= 2;
    static final int	ERROR_BAD_LOGIN_OR_PASSWORD	= 3;
    static final int	ERROR_SERVER_BUSY	= 4;
    static final int	ERROR_SET_NUM_VIDEO	= 5;
    static final int	ERROR_WAIT_CONNECTION	= 6;
    static final int	ERROR_CONNECT	= 7;
    static final int	ERROR_MEDIA_TYPE_UNDEFINED	= 8;
    static final int	ERROR_SESSION_PROPERTIES_UNDEFINED	= 9;
    static final int	ERROR_FILTER_NOT_CONNECTED	= 10;
    static final int	ERROR_COMPRESS_BEGIN	= 11;
    static final int	ERROR_COMPRESS		= 12;
    static final int	ERROR_COMPRESS_END	= 13;
    static final int	ERROR_NOT_IMPLEMENTED	= 14;
    static final int	ERROR_SESSION_UNDEFINED	= 15;
    static final int	ERROR_SESSION_JOIN	= 16;
    static final int	ERROR_SESSION_CREATE	= 17;
    static final int	ERROR_CANT_CALL	= 18;
    static final int	ERROR_ALREADY_IN_SESSION	= 19;

    /**
     * The second half of the error range continues the numbering directly, from 20 to 31.
     */
    static final int	ERROR_CANT_SELECT_CONTACT	= 20;
    static final int	ERROR_THREAD_NOT_STARTED	= 21;
    static final int	ERROR_THREAD_STARTED	= 22;
    static final int	ERROR_THREAD_START	= 23;
    static final int	ERROR_IMAGE_FORMAT_UNDEFINED	= 24;
    static final int	ERROR_CANT_INITIALIZE_GCSYSTEM	= 25;
    static final int	ERROR_CANT_LOAD_PROFILE =	26;
    static final int	ERROR_CANT_SET_NETWORK_TYPE	= 27;
    static final int	ERROR_CANT_SET_PORT			= 28;
    static final int	ERROR_DECOMPRESS_BEGIN = 29;
    static final int	ERROR_DECOMPRESS = 30;
    static final int	ERROR_DECOMPRESS_END = 31;


    /**
     * Event codes start at 100, which keeps them apart from the command codes 0 to 20 when both
     * travel as the same int.
     */
    static final int	VISIO_UPDATE_CONTACT	= 100;
    static final int	VISIO_SESSION_SHOULD_JOIN	= 101;
    static final int	VISIO_SESSION_SHOULD_CLOSE= 102;
    static final int	VISIO_SESSION_CLOSED= 103;
    static final int	VISIO_RESPONSE= 104;
    static final int	VISIO_ERROR= 105;
    static final int	VISIO_CALLED= 106;
    static final int	VISIO_PROGRESS= 107;
    static final int	VISIO_PICTURE_TAKEN= 108;
    static final int	VISIO_ZOOM= 109;
    static final int	VISIO_RESET= 110;
    static final  int VISIO_PHOTO = 111;
    static  final  int VISIO_FLASH = 112;
    static  final  int VISIO_SWITCH_CAMERA = 113;
    static  final  int VISIO_SERVER_LOST = 114;
    static  final  int VISIO_DISCONNECTED = 115;
    static  final  int VISIO_UPDATE_VIDEO_PREVIEWS = 116;

    /**
     * Web codes take 200 to 209 without gaps.
     */
    static final int	WEB_LOGIN				= 200;
    static final int	WEB_LOGOUT				= 201;
    static final int	WEB_MESSAGE				= 202;
    static final int	WEB_CLEAR_MESSAGE		= 203;
    static final int	WEB_SEND_COORDINATES	= 204;
    static final int	WEB_CONFIRM				= 205;
    static final int	WEB_ERROR				= 206;
    static final int	WEB_DISPLAY				= 207;
    static final int	WEB_DEVICE_INFORMATION	= 208;
    static final int	WEB_CHECK_CONNECTION	= 209;

    /**
     * UI message codes take 300 to 306.
     */
    static final int	MESSAGE_SHOW_SPEAKER = 300;
    static final int	MESSAGE_HIDE_SPEAKER = 301;
    static final int	MESSAGE_SHOW_PHOTOS	= 302;
    static final int	MESSAGE_HIDE_PHOTOS	= 303;
    static final int	MESSAGE_HANGUP_TIMEOUT	= 304;
    static final int	MESSAGE_CHANGE_PDF_PAGE	= 305;
    static final int	MESSAGE_PDF_READY		= 306;

    /**
     * Returns readable text for ERROR_NONE and for four codes: bad login, server busy, unable to
     * set number of videos, and ERROR_NONE as "No error". Every other error code is returned as
     * its own constant name. For example, 3 gives "Bad login or password", 8 gives
     * "ERROR_MEDIA_TYPE_UNDEFINED" and 32 gives null. Because of the shared numbers, passing a
     * command code such as VISIO_CALL (7) returns the text for ERROR_CONNECT.
     */
    static String getErrorMessage(int error)
    {
        String msg = null;
        switch (error) {
            case ERROR_NONE:
                msg = "No error";
                break;
            case ERROR_NO_CONNECTION:
                msg = "ERROR_NO_CONNECTION";
                break;
            case ERROR_BAD_VERSION:
                msg = "ERROR_BAD_VERSION";
                break;
            // One of the few codes that gets wording meant for a person rather than its constant
            // name.
            case ERROR_BAD_LOGIN_OR_PASSWORD:
                msg = "Bad login or password";
                break;
            case ERROR_SERVER_BUSY:
                msg = "Server busy";
                break;
            case ERROR_SET_NUM_VIDEO:
                msg = "Unable to set number of videos";
                break;
            case ERROR_WAIT_CONNECTION:
                // From here on, most cases simply echo the constant name.
                msg = "ERROR_WAIT_CONNECTION";
                break;
            case ERROR_CONNECT:
                msg = "ERROR_CONNECT";
                break;
            case ERROR_MEDIA_TYPE_UNDEFINED:
                msg = "ERROR_MEDIA_TYPE_UNDEFINED";
                break;
            case ERROR_SESSION_PROPERTIES_UNDEFINED:
                msg = "ERROR_SESSION_PROPERTIES_UNDEFINED";
                break;
            case ERROR_FILTER_NOT_CONNECTED:
                msg = "ERROR_FILTER_NOT_CONNECTED";
                break;
            case ERROR_COMPRESS_BEGIN:
                msg = "ERROR_COMPRESS_BEGIN";
                break;
            case ERROR_COMPRESS:
                msg = "ERROR_COMPRESS";
                break;
            case ERROR_COMPRESS_END:
                msg = "ERROR_COMPRESS_END";
                break;
            case ERROR_NOT_IMPLEMENTED:
                msg = "ERROR_NOT_IMPLEMENTED";
                break;
            case ERROR_SESSION_UNDEFINED:
                msg = "ERROR_SESSION_UNDEFINED";
                break;
            case ERROR_SESSION_JOIN:
                msg = "ERROR_SESSION_JOIN";
                break;
            case ERROR_SESSION_CREATE:
                msg = "ERROR_SESSION_CREATE";
                break;
            case ERROR_CANT_CALL:
                msg = "ERROR_CANT_CALL";
                break;
            case ERROR_ALREADY_IN_SESSION:
                msg = "ERROR_ALREADY_IN_SESSION";
                break;
            case ERROR_CANT_SELECT_CONTACT:
                msg = "ERROR_CANT_SELECT_CONTACT";
                break;
            case ERROR_THREAD_NOT_STARTED:
                msg = "ERROR_THREAD_NOT_STARTED";
                break;
            case ERROR_THREAD_STARTED:
                msg = "ERROR_THREAD_STARTED";
                break;
            case ERROR_THREAD_START:
                msg = "ERROR_THREAD_START";
                break;
            case ERROR_IMAGE_FORMAT_UNDEFINED:
                msg = "ERROR_IMAGE_FORMAT_UNDEFINED";
                break;
            case ERROR_CANT_INITIALIZE_GCSYSTEM:
                msg = "ERROR_CANT_INITIALIZE_GCSYSTEM";
                break;
            case ERROR_CANT_LOAD_PROFILE:
                msg = "ERROR_CANT_LOAD_PROFILE";
                break;
            case ERROR_CANT_SET_NETWORK_TYPE:
                msg = "ERROR_CANT_SET_NETWORK_TYPE";
                break;
            case ERROR_CANT_SET_PORT:
                msg = "ERROR_CANT_SET_PORT";
                break;
            case ERROR_DECOMPRESS_BEGIN:
                msg = "ERROR_DECOMPRESS_BEGIN";
                break;
            case ERROR_DECOMPRESS:
                msg = "ERROR_DECOMPRESS";
                break;
            // ERROR_DECOMPRESS_END (31) is the highest code with a case; anything above it falls
            // through to null.
            case ERROR_DECOMPRESS_END:
                msg = "ERROR_DECOMPRESS_END";
                break;
        }

        // Null when no case matched, so callers must handle a missing message.
        return msg;
    }
}

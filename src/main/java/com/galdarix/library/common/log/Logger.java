/*
 * Formats and writes log lines to the Android log under one fixed tag. Each of the four public
 * levels has a tagged and an untagged overload, and both feed into log(). log() drops empty
 * messages, applies the format arguments and filters by the shared threshold logLevel. formatLine
 * then prefixes the text with app name, version, level, tag, subtag and the caller's file, line,
 * class and method. appName, sdkVersion and logLevel are public statics, so a change affects every
 * later call.
 */
package com.galdarix.library.common.log;

import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;

public class Logger {

    private final static int LEVEL_MASK = 0x00000003;
    public final static int LEVEL_DEBUG = 0x00000001;
    public final static int LEVEL_INFO = 0x00000002;
    public final static int LEVEL_WARNING = 0x00000004;
    public final static int LEVEL_ERROR = 0x00000008;
    public final static int LEVEL_FATAL = 0x00000010;

    private static final String TAG = "uSDK";
    public static String appName = "uClient";
    /**
     * Minimum level written; a call is dropped when this is greater than its level, so
     * LEVEL_WARNING (4) hides debug (1) and info (2) but keeps warning and error.
     */
    public static int logLevel = LEVEL_DEBUG;
    public static String sdkVersion = "1.0";


    public static void debug(String tag, String subTag, String msg, Object... args)
    {
        log(LEVEL_DEBUG, tag, subTag, msg, args);
    }

    public static void debug(String msg, Object... args)
    {
        log(LEVEL_DEBUG,null, null,msg, args);
    }


    public static void info(String tag, String subTag, String msg, Object... args)
    {
        log(LEVEL_INFO, tag, subTag, msg, args);
    }

    public static void info(String msg, Object... args)
    {
        log(LEVEL_INFO,null, null,msg, args);
    }

    public static void warning(String tag,String subTag, String msg, Object... args)
    {
        log(LEVEL_WARNING, tag, subTag, msg, args);
    }

    public static void warning(String msg, Object... args)
    {
        log(LEVEL_WARNING,null, null,msg, args);
    }

    public static void error(String tag,String subTag, String msg, Object... args)
    {
        log(LEVEL_ERROR, tag, subTag, msg, args);
    }

    public static void error(String msg, Object... args)
    {
        log(LEVEL_ERROR,null, null,msg, args);
    }

    private static void log(int level,String tag, String subTag,String msg, Object... args)
    {
        if(TextUtils.isEmpty(msg))
        {
            return;
        }
        // Passes any value from 1 to 16; values without a case in the switch below, LEVEL_FATAL
        // included, are formatted and then not written.
        if(level < LEVEL_DEBUG || level > LEVEL_FATAL )
        {
            return ;
        }
        try {

            // A tag containing "%" is used as the format string, with subTag, msg and the args
            // array as its three arguments; tag and subTag are then cleared so they are not
            // printed again as bracket fields.
            if((tag != null) && tag.contains("%"))
            {
                msg = String.format(tag,subTag,msg,args);
                tag = null;
                subTag = null;
            }
            else{
                msg = String.format(msg, args);
            }
        }
        catch (Exception exception)
        {
            // On failure the assignment never happened, so msg keeps its unformatted text and is
            // still logged below.
            Log.i("uSDKLogger","String.format Error:"+msg);
        }

        // The threshold is checked only after formatting, so a filtered call still runs
        // String.format and can still emit the format-error line.
        if(  logLevel > level )
        {
            return ;
        }

        switch (level){
            case LEVEL_DEBUG:
                msg =  formatLine("DEBUG",tag,subTag,msg);
                Log.d(TAG, msg);
                break;
            case LEVEL_INFO:
                msg =  formatLine("INFO",tag,subTag,msg);
                Log.i(TAG, msg);
                break;
            case LEVEL_WARNING:
                msg =  formatLine("WARNING",tag,subTag,msg);
                Log.w(TAG, msg);
                break;
            case LEVEL_ERROR:
                msg =  formatLine("ERROR",tag,subTag,msg);
                Log.e(TAG, msg);
                break;
            default:
                break;
        }

    }

    /**
     * [uSDK][appName_sdkVersion][Level][tag][subTag][File:Line][Class method][msg]
     */
    private static String formatLine(String Level,String tag, String subTag,String msg)
    {
        // Index 3 skips formatLine, log and the public level method, landing on the code that
        // called debug, info, warning or error; with a shorter stack the message is returned
        // without a prefix.
        StackTraceElement[] stacks = new Throwable().getStackTrace();
        if(stacks != null && stacks.length > 3)
        {
            StackTraceElement element = stacks[3];
            String filename=element.getFileName();
            int lineno=element.getLineNumber();
            String className=element.getClassName();
            String methodName=element.getMethodName();
            // The class name is cut after its last dot, so "a.b.Foo" prints as "Foo"; a name with
            // no dot stays whole because lastIndexOf returns -1.
            msg = String.format(Locale.US,"[%s][%s_%s][%s][%s][%s][%s:%d][%s %s][%s]",TAG,appName,sdkVersion,Level,tag==null?"":tag,subTag==null?"":subTag,filename,lineno,className.substring(className.lastIndexOf(".")+1),methodName,msg);
        }
        return msg;
    }


}

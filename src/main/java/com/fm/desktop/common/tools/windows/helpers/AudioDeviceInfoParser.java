/*
 * Turns the strings printed by the console tool into an AudioDeviceInfo. Each parse step looks up
 * one key line, converts its value and sets the matching field, and the raw pieces are joined into
 * otherInfo. A step changes nothing when its key is absent or has an empty value, so missing keys
 * leave AudioDeviceInfo's defaults. The steps run in a fixed order but touch different fields, so
 * the order does not change the result.
 */
package com.fm.desktop.common.tools.windows.helpers;

import com.fm.core.AudioDeviceInfo;
import com.fm.lib.app.Provider;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.utils.ConvertUtils;
import com.fm.libcore4all.utils.StringUtils;

public class AudioDeviceInfoParser {


    private static final String TAG = AudioDeviceInfoParser.class.getSimpleName();



    /*
    This strings are part of the result of CSharp console programm adiCSharpConsole.exe
     */
    public AudioDeviceInfo parseFromStrings(String[] infoToParse) throws Throwable {

        ThreadType.checkNoVisualThread();

        AudioDeviceInfo result = new AudioDeviceInfo();
        // Null or empty input returns a default AudioDeviceInfo, with otherInfo also left at its
        // default.
        if ((infoToParse != null) && (infoToParse.length > 0)) {
            // This is the only step that sets supportDeviceInfo, so output without this key leaves
            // that flag at its default even if mute and volume parse.
            result = parseIsDefaultDeviceConnectedTo3p5Jack(result,infoToParse);
            result = parseMute(result,infoToParse);
            result = parseVolume(result,infoToParse);

            result.otherInfo = convertStringsToOtherInfo(infoToParse);
        }
        return result;
    }

    protected String convertStringsToOtherInfo(String[] infoToParse){
        final StringBuilder sb = new StringBuilder();
        for (String str : infoToParse){
            // The check is on the builder's length, not on a loop index. For example, ["a", "b"]
            // gives "a\nb", but ["", "b"] gives "b" with no newline.
            if (sb.length() > 0 ){
                sb.append("\n");
            }
            sb.append(str);
        }
        return sb.toString();
    }

    protected AudioDeviceInfo parseVolume(AudioDeviceInfo result, String[] infoToParse){
        final String value = getValueByField(infoToParse, "currVolume");
        if (!StringUtils.isEmpty(value)){
            // A value that fails to convert gives null, and the volume keeps its earlier value.
            final Float currVolume = getConvertUtils().convertStringToFloat(value, Provider.getAppLogger());
            if (currVolume != null){
                result.volume = currVolume;
            }
        }
        return result;
    }

    protected AudioDeviceInfo parseMute(AudioDeviceInfo result, String[] infoToParse){
        final String value = getValueByField(infoToParse, "muted");
        if (!StringUtils.isEmpty(value)){
            // Any non-empty value overwrites mute with whatever the converter returns.
            final boolean muted = getConvertUtils().convertStrToBoolean(value);
            result.mute = muted;
        }
        return result;
    }

    protected AudioDeviceInfo parseIsDefaultDeviceConnectedTo3p5Jack(AudioDeviceInfo result, String[] infoToParse){
        final String value = getValueByField(infoToParse, "isDefaultDeviceConnectedTo3p5Jack");
        if (!StringUtils.isEmpty(value)){
            final boolean defaultDeviceConnectedTo3p5Jack = getConvertUtils().convertStrToBoolean(value);

            // This flag is set as soon as the key has any non-empty value, before that value is
            // looked at.
            result.supportDeviceInfo = true;
            if (defaultDeviceConnectedTo3p5Jack){
                result.jackStatus = AudioDeviceInfo.JackStatus.ATTACHE;
            }else{
                result.jackStatus = AudioDeviceInfo.JackStatus.DETACHED;
            }
        }
        return result;
    }


    /**
     * The first trimmed line that starts with the key wins, and one separator character after the
     * key is skipped, e.g. "muted=True" gives "True", and a bare "muted" gives "".
     */
    private String getValueByField(String [] infoToParse, String field){
        String result = null;

        field = getConvertUtils().convertNullToEmptyString(field);
        if ((infoToParse == null) || (infoToParse.length <= 0) || (StringUtils.isEmpty(field))) {
            return result;
        }

        for (String str : infoToParse){
            // Null entries become empty strings, and surrounding spaces are trimmed before the
            // prefix test.
            str = getConvertUtils().convertNullToEmptyString(str).trim();
            // Matches by prefix and stops at the first hit, so later lines starting with the same
            // key are ignored.
            if (str.startsWith(field)){
                result = str.substring(Math.min(field.length() + 1, str.length()));
                break;
            }
        }
        return result;
    }

    private ConvertUtils getConvertUtils(){
        return ConvertUtils.getInstance();
    }

}

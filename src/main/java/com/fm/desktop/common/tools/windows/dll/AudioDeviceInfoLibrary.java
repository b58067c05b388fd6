/*
 * Declares a JNA mapping of a native audio-device library. getDeviceInfo returns a DevInfo
 * structure by value, and its jinfo field points at jackCount JackInfo records. freeDeviceInfo
 * takes that same structure back once the caller has read what it needs. The field order lists
 * tell JNA how each structure is laid out in native memory.
 */
package com.fm.desktop.common.tools.windows.dll;

import com.sun.jna.Library;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public interface AudioDeviceInfoLibrary extends Library {

    /**
     * This is only a file name. AudioDeviceInfoHelper resolves it against
     * WindowsPlatformTools.getDllFolderPath() and loads it itself with Native.loadLibrary.
     */
    String DLL_NAME = "AudioDeviceInfo.dll";

    public static class JackInfo extends Structure{

        // conditionally integers
        public int channelMapping;
        public int color;
        public int connectionType;
        public int geoLocation;
        public int genLocation;
        public int portConnection;
        public byte isConnected;
        public int deviceStateInfo;
        public byte presenceDetectCapability;


        @Override
        protected List<String> getFieldOrder() {

            // JNA lays out the native struct in exactly this order, so the list must match the
            // native declaration field for field, including where the two byte fields sit.
            return Arrays.asList(
                    "channelMapping",
                    "color",
                    "connectionType",
                    "geoLocation",
                    "genLocation",
                    "portConnection",
                    "isConnected",
                    "deviceStateInfo",
                    "presenceDetectCapability");
        }

        /**
         * Marks a field of this type as a pointer. The helper expands it into jackCount
         * consecutive records with toArray.
         */
        public static class ByReference extends JackInfo implements Structure.ByReference{
            // @Override  getFieldOrder() does not need to be implemented in subclasses
        }
    }

    public class DevInfo extends Structure {

        public int state;
        public int mute;
        public float volume;
        public String id;
        public String name;
        public int errorCount;
        public Pointer errors;

        public int connectorCount;
        public int connectorIsConnected;
        public int jackCount;

        /**
         * Points at the first of jackCount JackInfo records, and is read only when jackCount is
         * greater than 0.
         */
        public JackInfo.ByReference jinfo;


        /**
         * Used as the return type so getDeviceInfo returns the whole struct rather than a pointer
         * to it.
         */
        public static class ByValue extends DevInfo implements Structure.ByValue {
            // @Override  getFieldOrder() does not need to be implemented in subclasses
        }

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("state", "mute",
                    "volume", "id", "name", "errorCount",
                    "errors", "connectorCount", "connectorIsConnected",
                    "jackCount", "jinfo");
        }
    }



    DevInfo.ByValue getDeviceInfo();

    /**
     * The helper calls this only after copying every field it uses into Java objects.
     */
    void freeDeviceInfo(DevInfo.ByValue devInfo);

}

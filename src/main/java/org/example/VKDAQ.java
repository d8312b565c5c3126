/*
 * Binds a native data-acquisition library through JNA, exposing its task, device, channel, timing,
 * trigger and error functions as Java methods on one shared proxy. A static initializer reads
 * VKDAQ_HOME, builds a Windows-style path to libvkdaq.dll and loads it once, when the class is
 * first used, so every call goes through INSTANCE. The int constants are passed as mode and unit
 * arguments to those methods, and device notifications come back through a registered callback.
 */
package org.example;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 * Holds only static members, so callers never instantiate it and reach the native functions
 * through INSTANCE.
 */
public abstract class VKDAQ {
    // C库接口
    public interface CLibrary extends Library {
        // 常量定义
        int VkDaq_Val_SingleEnded = 0;
        /**
         * Values restart at zero in each group, so a number means something only for the parameter
         * that receives it; for example, 0 is single-ended as a terminal configuration but volts
         * as a unit.
         */
        int VkDaq_Val_Differential = 1;
        int VkDaq_Val_Volts = 0;
        int VkDaq_Val_Millivolt = 1;
        int VkDaq_Val_CustomUnit = 2;
        int VkDaq_Val_Amperes = 0;
        int VkDaq_Val_Milliampere = 1;
        int VkDaq_Val_AccelUnit_g = 0;
        int VkDaq_Val_MetersPerSecondSquared = 1;
        int VkDaq_Val_InchesPerSecondSquared = 2;
        int VkDaq_Val_FromCustomScale = 3;
        int DAQmx_Val_SignalType_IEPE = 0;
        int DAQmx_Val_SignalType_PE = 1;
        int VkDaq_Val_Falling = 0;
        int VkDaq_Val_Rising = 1;
        int VkDaq_Val_LowLevel = 2;
        int VkDaq_Val_HighLevel = 3;
        int VkDaq_Val_ClkSrc_OnBoardClk = 0;
        int VkDaq_Val_ClkSrc_SyncPluse = 1;
        int VkDaq_Val_ClkSrc_MasterSlaves = 2;
        int VkDaq_Val_ContSamps = 0;
        int VkDaq_Val_FiniteSamps = 1;
        int VkDaq_Val_GroupByScanNumber = 0;
        int VkDaq_Val_GroupByChannel = 1;
        int VkDaq_Val_DeviceNotifyType_Added = 0;
        int VkDaq_Val_DeviceNotifyType_Removed = 1;
        int VkDaq_Val_SaveFormat_BIN = 0;
        int VkDaq_Val_SaveFormat_CSV = 1;
        /**
         * Every method returns an int status, and this constant names zero as the success code to
         * compare against.
         */
        int VkDaqSuccess = 0;

        // 任务管理函数
        int VkDaqGetTasks(Memory taskNames, int maxTasks);
        /**
         * Tasks are identified by their name string in every later task call, not by a returned
         * handle.
         */
        int VkDaqCreateTask(String taskName);
        int VkDaqClearTask(String taskName);
        int VkDaqStartTask(String taskName);
        int VkDaqStopTask(String taskName);
        int VkDaqStartOfflineTask(String taskName, int saveFormat, int mapSize, int groupByScan);
        /**
         * The caller allocates the Memory buffer, and valueSize passes its capacity along with it.
         */
        int VkDaqGetTaskAttribute(String taskName, String attribute, Memory value, int valueSize);
        int VkDaqSetTaskAttribute(String taskName, String attribute, String value);
        /**
         * A raw Pointer gets no JNA conversion, so the caller must size the buffer and keep it
         * alive for the whole call.
         */
        int VkDaqGetTaskData(String taskName, Pointer data, int size, int arrayElement, double timeout);
        int VkDaqSetTaskData(String taskName, Pointer data, int size, int groupByScan, int arrayElement, double timeout);

        // 设备管理函数
        int VkDaqAddDevice(String deviceName);
        int VkDaqGetDevices(Memory devices, Memory deviceTypes, int maxDevices);
        /**
         * JNA does not keep callback objects reachable, so the caller must hold a strong reference
         * for as long as it stays registered, or it may be collected.
         */
        int VkDaqSetDeviceNotifyCallback(DeviceNotifyCallback callback);
        int VkDaqGetChannels(String deviceName, Memory channels, int maxChannels);
        int VkDaqGetDeviceAttribute(String deviceName, String attribute, Memory value, int valueSize);
        int VkDaqSetDeviceAttribute(String deviceName, String attribute, String value);
        int VkDaqGetChannelAttribute(String channelName, String attribute, Memory value, int valueSize);
        int VkDaqSetChannelAttribute(String channelName, String attribute, String value);

        // 通道创建函数
        int VkDaqCreateAIVoltageChan(String task, String channel, String name, int terminalConfig,
                                     double minValue, double maxValue, int units, String customScaleName);
        int VkDaqCreateAICurrentChan(String task, String channel, String name, int terminalConfig,
                                     double minValue, double maxValue, int units, String customScaleName);
        int VkDaqCreateAIAccelChan(String task, String channel, String name, int terminalConfig,
                                   double minValue, double maxValue, int units, double sensitivity,
                                   int sensitivityUnits, String customScaleName);
        int VkDaqCreateDIChan(String task, String channel, String name, int lineGrouping);
        int VkDaqCreateMIChan(String task, String channel, String name, String customScaleName, int scaleType);
        int VkDaqCreateAOVoltageChan(String task, String channel, String name,
                                     double minValue, double maxValue, int units, String customScaleName);

        // 定时触发函数
        int VkDaqCfgSampClkTiming(String task, int clockSource, double sampleRate, int sampleMode,
                                  int activeEdge, int groupByScan);
        int VkDaqCfgDigEdgeRefTrig(String task, String triggerSource, int triggerEdge, int preTriggerSamples);
        int VkDaqCfgAnlgEdgeRefTrig(String task, String triggerSource, int triggerSlope,
                                    double triggerLevel, int preTriggerSamples);
        /**
         * Slopes and levels travel as two separate buffers that share the single size count.
         */
        int VkDaqCfgAnlgMultiEdgeRefTrig(String task, String triggerSource, Memory triggerSlope,
                                         Pointer triggerLevel, int size, int preTriggerSamples);

        int VkDaqAssistantDisplay(String dllName, String taskName);

        // 错误处理
        String VkDaqGetLastErrorInfo();


        // 设备变化回调接口
        interface DeviceNotifyCallback extends Callback {
            /**
             * The type argument is compared against the DeviceNotifyType constants, which
             * distinguish added from removed devices.
             */
            void invoke(String deviceName, int type);
        }
    }

    // 从环境变量 VKDAQ_HOME 指定的目录加载动态库
    public static final CLibrary INSTANCE;
    /**
     * Public so callers can log or reuse the exact path that was loaded.
     */
    public static final String FULL_DLL_PATH;
    static {
        // 构建完整的 DLL 路径
        String vkdaqHome = System.getenv("VKDAQ_HOME");
        // Failing here throws inside the static initializer, so the first use of the class raises
        // ExceptionInInitializerError and any later use raises NoClassDefFoundError.
        if (vkdaqHome == null || vkdaqHome.isEmpty()) {
            throw new IllegalStateException("The environment variable VKDAQ_HOME is not set or empty!");
        }
        // Adds a backslash only when one is missing, so C:\vkdaq and C:\vkdaq\ both resolve to
        // C:\vkdaq\libvkdaq.dll.
        // The final field is set before loading, so the path is fixed even if Native.load then
        // fails with UnsatisfiedLinkError.
        FULL_DLL_PATH = vkdaqHome + (vkdaqHome.endsWith("\\") ? "" : "\\") + "libvkdaq.dll";
        // 加载 DLL
        INSTANCE = Native.load(FULL_DLL_PATH, CLibrary.class);
    }
}

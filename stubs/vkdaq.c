/*
 * A plain stand-in for the DAQ device's driver library libvkdaq.dll, for running the program where
 * no device is attached. It is no driver: it exports only the functions that org.example.Main
 * calls, keeps each task's state by name, and computes the samples of a sine wave instead of
 * reading a device.
 */
#include <math.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

#define MAX_TASKS 16
#define SIGNAL_HZ 50.0 /* frequency of the computed signal */

typedef struct {
	int used, started;
	char name[256];
	char chan[256]; /* empty until a channel is added */
	double min, max;
	double rate; /* 0 until the sample clock is set */
	int mode; /* 0 continuous; 1 finite: the task ends after one second of samples */
	char trigSource[256];
	int trigSlope, preTrig;
	double trigLevel;
	double phase; /* phase of the signal at the first sample after start */
	long long next; /* index of the next sample to read */
} Task;

static Task tasks[MAX_TASKS];
static char lastError[512] = "";

static int fail(const char *fmt, ...) {
	va_list ap;
	va_start(ap, fmt);
	vsnprintf(lastError, sizeof lastError, fmt, ap);
	va_end(ap);
	return -1;
}

static Task *find(const char *name) {
	for (int i = 0; i < MAX_TASKS; i++)
		if (tasks[i].used && name && strcmp(tasks[i].name, name) == 0) return &tasks[i];
	return NULL;
}

#define FIND_OR_FAIL(t, name) \
	Task *t = find(name); \
	if (!t) return fail("no task named %s", name ? name : "(null)")

int VkDaqCreateTask(const char *taskName) {
	if (!taskName || !*taskName || strlen(taskName) >= sizeof tasks[0].name)
		return fail("invalid task name");
	if (find(taskName)) return fail("task %s already exists", taskName);
	for (int i = 0; i < MAX_TASKS; i++) {
		if (!tasks[i].used) {
			memset(&tasks[i], 0, sizeof tasks[i]);
			tasks[i].used = 1;
			strcpy(tasks[i].name, taskName);
			return 0;
		}
	}
	return fail("no room for task %s: %d tasks exist", taskName, MAX_TASKS);
}

int VkDaqCreateAIAccelChan(const char *task, const char *channel, const char *name, int terminalConfig,
		double minValue, double maxValue, int units, double sensitivity,
		int sensitivityUnits, const char *customScaleName) {
	FIND_OR_FAIL(t, task);
	if (!channel || !*channel) return fail("task %s: no channel given", task);
	if (!(minValue < maxValue)) return fail("channel %s: min %g is not below max %g", channel, minValue, maxValue);
	snprintf(t->chan, sizeof t->chan, "%s", channel);
	t->min = minValue;
	t->max = maxValue;
	return 0;
}

int VkDaqCfgSampClkTiming(const char *task, int clockSource, double sampleRate, int sampleMode,
		int activeEdge, int groupByScan) {
	FIND_OR_FAIL(t, task);
	if (!(sampleRate > 0)) return fail("task %s: sample rate %g is not positive", task, sampleRate);
	t->rate = sampleRate;
	t->mode = sampleMode;
	return 0;
}

int VkDaqCfgAnlgEdgeRefTrig(const char *task, const char *triggerSource, int triggerSlope,
		double triggerLevel, int preTriggerSamples) {
	FIND_OR_FAIL(t, task);
	if (!t->chan[0] || !triggerSource || strcmp(triggerSource, t->chan) != 0)
		return fail("task %s: trigger source %s is not its channel", task, triggerSource ? triggerSource : "(null)");
	if (triggerSlope != 0 && triggerSlope != 1) return fail("task %s: %d is no edge slope", task, triggerSlope);
	if (!(triggerLevel >= t->min && triggerLevel <= t->max))
		return fail("task %s: trigger level %g is outside %g..%g", task, triggerLevel, t->min, t->max);
	if (preTriggerSamples < 0) return fail("task %s: negative pre-trigger samples", task);
	snprintf(t->trigSource, sizeof t->trigSource, "%s", triggerSource);
	t->trigSlope = triggerSlope;
	t->trigLevel = triggerLevel;
	t->preTrig = preTriggerSamples;
	return 0;
}

int VkDaqStartTask(const char *taskName) {
	FIND_OR_FAIL(t, taskName);
	if (!t->chan[0]) return fail("task %s has no channel", taskName);
	if (!(t->rate > 0)) return fail("task %s has no sample clock", taskName);
	/* The signal crosses the trigger level at the sample that follows the pre-trigger samples. */
	double phase = 0;
	if (t->trigSource[0]) {
		double mid = (t->min + t->max) / 2, amp = (t->max - t->min) / 2;
		double a = asin((t->trigLevel - mid) / amp);
		phase = t->trigSlope == 1 ? a : M_PI - a;
	}
	t->phase = phase - 2 * M_PI * SIGNAL_HZ * t->preTrig / t->rate;
	t->next = 0;
	t->started = 1;
	return 0;
}

int VkDaqGetTaskData(const char *taskName, double *data, int size, int arrayElement, double timeout) {
	FIND_OR_FAIL(t, taskName);
	if (!t->started) return fail("task %s is not started", taskName);
	if (!data || size < 0) return fail("task %s: no buffer to read into", taskName);
	if (t->mode == 1 && t->next + size > (long long)t->rate)
		size = t->next < (long long)t->rate ? (int)((long long)t->rate - t->next) : 0;
	double mid = (t->min + t->max) / 2, amp = (t->max - t->min) / 2;
	for (int i = 0; i < size; i++, t->next++)
		data[i] = mid + amp * sin(t->phase + 2 * M_PI * SIGNAL_HZ * t->next / t->rate);
	return size;
}

int VkDaqStopTask(const char *taskName) {
	FIND_OR_FAIL(t, taskName);
	t->started = 0;
	return 0;
}

int VkDaqClearTask(const char *taskName) {
	FIND_OR_FAIL(t, taskName);
	t->used = 0;
	return 0;
}

const char *VkDaqGetLastErrorInfo(void) {
	return lastError;
}

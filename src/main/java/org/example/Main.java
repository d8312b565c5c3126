/*
 * Runs one acquisition session through the VKDAQ native interface: it creates a task under a fixed
 * handle name, adds a channel, sets timing and a trigger, starts the task, polls for data, then
 * stops and clears the task. Any nonzero setup code becomes a RuntimeException carrying the
 * library's last error text, which skips the remaining steps; a task already created is still
 * cleared.
 */
package org.example;

import static org.example.VKDAQ.CLibrary.*;

import com.sun.jna.Memory;

public class Main {
	public static void main(String[] args) {
		final String taskHandle = "VkDaqTaskHandle";
		final int numSamples = 1000;
		final int sampleRate=10000;
		// Native buffer that each VkDaqGetTaskData call fills; the same memory is reused on every
		// read.
		Memory buffer = new Memory(10000);
		int error = 0;
		int acquiredSamples = 0;
		int totalSamplesAcquired=0;
		int numCycles=0;
		boolean created = false;
		try {
			// Create a task
			error = VKDAQ.INSTANCE.VkDaqCreateTask(taskHandle);
			if (error != VkDaqSuccess) throw new RuntimeException("VkDaqCreateTask failed: " + VKDAQ.INSTANCE.VkDaqGetLastErrorInfo());
			created = true;
			if((error = VKDAQ.INSTANCE.VkDaqCreateAIAccelChan(taskHandle, "dev1/AIN1", "", VkDaq_Val_SingleEnded,
																	   0.0, 100.0,
																	   VkDaq_Val_AccelUnit_g, 0.05,
																	   0, "")) != VkDaqSuccess)
			{
				throw new RuntimeException("VkDaqCreateAIAccelChan failed: " + VKDAQ.INSTANCE.VkDaqGetLastErrorInfo());
			}
			if((error = VKDAQ.INSTANCE.VkDaqCfgSampClkTiming(taskHandle, VkDaq_Val_ClkSrc_OnBoardClk, sampleRate, VkDaq_Val_ContSamps,
					VkDaq_Val_Falling, 	VkDaq_Val_GroupByScanNumber)) != VkDaqSuccess)
			{
				throw new RuntimeException("VkDaqCfgSampClkTiming failed: " + VKDAQ.INSTANCE.VkDaqGetLastErrorInfo());
			}
			if((error = VKDAQ.INSTANCE.VkDaqCfgAnlgEdgeRefTrig(taskHandle, "dev1/AIN1",
					VkDaq_Val_Rising, 3.0, 0)) != VkDaqSuccess)
			{
				throw new RuntimeException("VkDaqCfgAnlgEdgeRefTrig failed: " + VKDAQ.INSTANCE.VkDaqGetLastErrorInfo());
			}
			// Start the task
			error = VKDAQ.INSTANCE.VkDaqStartTask(taskHandle);
			if (error != VkDaqSuccess) throw new RuntimeException("VkDaqStartTask failed: " + VKDAQ.INSTANCE.VkDaqGetLastErrorInfo());
			System.out.println("Acquiring samples continuously.");	
			// numCycles counts only reads that returned a positive count, so the loop ends after
			// 1000 productive reads; reads returning zero or less are retried with no limit.
			while (numCycles<numSamples)
			{
				acquiredSamples = VKDAQ.INSTANCE.VkDaqGetTaskData(taskHandle,buffer,numSamples,1, 1.0);
				if(acquiredSamples >0 )
				{
					numCycles++;
					// For example, two reads of 1000 samples give a total of 2000.
					totalSamplesAcquired+=acquiredSamples;
					System.out.printf("Acquired %d samples. Total %d\n", acquiredSamples,totalSamplesAcquired);
				}
			}
			// Stop and clear the task
			error = VKDAQ.INSTANCE.VkDaqStopTask(taskHandle);
			// Teardown codes are printed rather than thrown, so the program always reaches its
			// closing message.
			System.out.println( "Stopping task: " + taskHandle + " error: " + error);	
			VKDAQ.INSTANCE.VkDaqClearTask(taskHandle);
			System.out.println("Clear task: " + taskHandle + " error: " + error);	
			System.out.println("End of program, quit");
		}
		catch (RuntimeException e)
		{
			System.err.println("Error: " + e.getMessage());
			if (created) VKDAQ.INSTANCE.VkDaqClearTask(taskHandle);
		}
	}
}

/*
 * Fills an executor queue with jobs from a cloud job store picked by the connection's "provider"
 * value, Azure or Amazon, compared case-insensitively. The client is kept only if its
 * initialization succeeds. Scans request batches sized to the executor's free slots, pausing
 * briefly between batches, and every path returns false.
 */
package com.esri.arcgis.discovery.util.gp;

import org.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;

import java.util.List;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

public class CloudJobScanner implements Job.IJobScanner {

	private final Random random = new Random();
	/**
	 * Stays null for an unknown provider or a failed initialization, so scans fetch nothing.
	 */
	private Job.ICloudQueue queue;
	private Logger logger;
	
	public CloudJobScanner(String name, JSONObject connection, Logger logger) {
		this.logger = logger;
		String provider = connection.getString("provider");
		if (provider.compareToIgnoreCase("azure") == 0) {
			AzureGP amq = new AzureGP(name, logger);
			if (amq.initialize(connection)) {
				queue = amq;
			}
			else {
				logger.debug("Failed to initialize job store connection.");
			}
		}
		else if (provider.compareToIgnoreCase("amazon") == 0) {
			AmazonGP amq = new AmazonGP(name, logger);
			if (amq.initialize(connection)) {
				queue = amq;
			}
			else {
				logger.debug("Failed to initialize job store connection.");
			}
		}
	}
	
	@Override
	public boolean pluckJobsAndPutIntoExecutorQueue(Queue<Job> executorQueue, AtomicInteger executorCapacity) {
		// Free slots are capacity minus queued jobs: capacity 10 with 4 queued asks for 6, and if
		// 2 arrive the next request asks for 4.
		int count = executorCapacity.get();
		count -= executorQueue.size();
		while (count > 0) {
			List<Job> jobs = null;
			try {
				if (queue != null) {
					jobs = queue.getJobs(count);
				}
			} 
			catch (Exception se) {
				// A failed fetch is only logged; jobs stays null, so the scan ends below.
				logger.debug(se.getLocalizedMessage());
			}
			if (jobs == null || jobs.size() == 0)
				return false;
			for (Job j : jobs) {
				executorQueue.add(j);
				count--;
			}
			if (count > 0) {
				// short random pause before asking the cloud queue for more jobs
				// an interrupt ends the scan and stays set for the caller
				try { Thread.sleep(random.nextInt(101)); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return false; }
			}
		}
		return false;					
	}
}

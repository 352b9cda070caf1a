/*
 * Quartz job that looks up the CopyFolderService from the current container and runs one disk
 * import each time it fires. @DisallowConcurrentExecution keeps Quartz from overlapping runs of
 * the same job definition.
 */
package org.welvelix.copyfolder.services;

import org.welvelix.container.ExoContainerContext;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

@DisallowConcurrentExecution
public  class CopyFolderJob implements Job {
  @Override
  public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
    CopyFolderService copyFolderService = (CopyFolderService) ExoContainerContext.getCurrentContainer().getComponentInstanceOfType(CopyFolderService.class);
    copyFolderService.importFromDisk();

  }

}

package com.tridium.cloudLink.util;

import javax.baja.job.BJob;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Invocation;

/**
 * A job that runs an action invocation on its thread, under the name it is given. The invoked
 * method ends the job (success, failed or canceled); one that returns without doing so leaves the
 * job to end as the job service ends it.
 */
@NiagaraType
@NiagaraProperty(name = "jobName", type = "String", defaultValue = "", flags = Flags.READONLY)
public class BRunnableNamedJob
  extends BJob
{
  public static final Property jobName = newProperty(Flags.READONLY, "", null);

  public String getJobName() { return getString(jobName); }
  public void setJobName(String v) { setString(jobName, v, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRunnableNamedJob.class);

  public BRunnableNamedJob() {}

  public BRunnableNamedJob(Invocation invocation)
  {
    this.invocation = invocation;
  }

  @Override
  public void run(Context cx)
    throws Exception
  {
    invocation.run();
  }

  private Invocation invocation;
}

package javax.baja.batchJob.ui;

import javax.baja.agent.BIAgent;
import javax.baja.batchJob.BBatchJob;
import javax.baja.batchJob.BJobStage;
import javax.baja.batchJob.BJobStep;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.BSingleton;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

/**
 * This base class defines the general form for a "factory" that can
 * be used to provide UI hooks for adding, editing and removing steps from a BJobStage.
 *
 */
@NiagaraType
public abstract class BJobStepFactory extends BSingleton
    implements BIAgent
{
    ///////////////////////////////////////////////////////////////
// Type
///////////////////////////////////////////////////////////////

    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BJobStepFactory.class);

///////////////////////////////////////////////////////////////
// Methods
///////////////////////////////////////////////////////////////

 /**
  This method should return the stage types targetted by this factory.
  A non-null array is returned.
  */
  public abstract Type[] getStageTypes();


 /**
  This method should return the "nice" description for this factory.
  Default implementation tries to read "typeName.description" from the lexicon.
  If this isn't defined in lexicon, use type's toFriendly method.
  */
   public String getDescription(Context cx)
   {
       // The key has the same form lexKey() builds: typeName + ".description".
       String desc = getType().getTypeInfo().getLexicon(cx).get(getType().getTypeName() + ".description");
       // Falls back to a readable form of the type name when the lexicon has no entry.
       if (desc == null) desc = TextUtil.toFriendly(getType().getTypeName());
       return desc;
   }

   /**
     * Get the icon for this job factory.
     */
   public BIcon getIcon()      { return getType().getTypeInfo().getIcon(null); }

/**
* This method should return true if this particular BJobStepFactory
* can be used to add/modify a step
*/
   public boolean isValidFor(BBatchJob jobStage,
                             BObject jobTarget,
                             Type stageType,
                             BObject factoryArg)
      throws Exception
   {
      boolean aTypeMatches = false;
      for(Type t: getStageTypes())
      {
         // A stage type equal to the base BJobStage type matches any listed type. Any other type
         // must be a subtype of one entry. stageType must not be null.
         if (((Object) BJobStage.TYPE).equals(stageType) || stageType.is(t))
         {
            aTypeMatches = true;
            break;
         }
      }

      // With an empty getStageTypes() array no type matches, so the factory is never valid, not
      // even for the base stage type.
      if (!aTypeMatches) return false;

//Check that the batch job service can be resolved from the target
      try
      {
         // The service ord is resolved relative to jobTarget. Any resolution failure is reported
         // as "not valid" rather than thrown.
         return BATCH_SERVICE_ORD.resolve(jobTarget) != null;
      }
      catch (Exception e)
      {
         return false;
      }

   }


  /**
   Add a single step of this type to the job.
   Return the newly added step or null if none was created
   if the entire action was canceled.
   */
    public BJobStep makeStep(BWidget owner, BBatchJob jobStage, BObject jobTarget, Context cx)
        throws Exception
    {
        // The factory passes itself as factoryArg, so the five-argument form always receives a
        // non-null argument from this path.
        return makeStep(owner, jobStage, jobTarget, this, cx);
    }

  /**
   Add a single step of this type to the job.
   Use a "factory" arg if necesary to pass additional information
   (previous UI choices as we chain through multiple UI steps for example).
   Return the newly added step or null if none was created
   if the entire action was canceled.
   */
    public abstract BJobStep makeStep(BWidget owner, BBatchJob jobStage,
                                      BObject jobTarget,
                                      BObject factoryArg,
                                      Context cx)
        throws Exception;

/**
  Return a BJobStep that is an edited version of the passed in step
  or null if the step has been removed.
  If the editing action is canceled, return same instance
*/
    public abstract BJobStep editStep(BWidget owner, BBatchJob jobStage,
                                      BObject jobTarget,
                                      BObject factoryArg,
                                      Context cx)
        throws Exception;

/**
 * Define a lexicon key prefixed with this type's typeName
 */
  protected String lexKey(String keySuffix) {
    // For example, lexKey("title") on a type named "Foo" gives "Foo.title".
    return getType().getTypeName() + "." + keySuffix;
  }

/**
* Ord to batch job service
*/
    public static final BOrd BATCH_SERVICE_ORD = BOrd.make("service:batchJob:BatchJobService");
}

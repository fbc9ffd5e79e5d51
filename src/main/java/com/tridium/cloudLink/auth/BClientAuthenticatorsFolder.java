package com.tridium.cloudLink.auth;

import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.CloudLinkUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFolder;
import javax.baja.util.BIRestrictedComponent;

/**
 * Folder for storing authenticator objects for a cloud connection service.
 *
 */
@NiagaraType
public final class BClientAuthenticatorsFolder
    extends BFolder
    implements BIRestrictedComponent
{
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

//region /+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +/
//@formatter:off

  public Type getType() { return TYPE; }

//@formatter:on
//endregion /+ ------------ END BAJA AUTO GENERATED CODE -------------- +/

  public static final Type TYPE = Sys.loadType(BClientAuthenticatorsFolder.class);

  ////////////////////////////////////////////////////////////////
  // Public Methods
  ////////////////////////////////////////////////////////////////

  @Override
  public boolean isChildLegal(BComponent child)
  {
    // Subtypes are accepted too, since is() matches inherited types.
    return child.getType().is(BAbstractClientAuthenticator.TYPE);
  }

  /**
   * Gets the list of client authenticator objects underneath the
   * authenticators folder.
   * @return List of authenticators.
   */
  public List<BAbstractClientAuthenticator> getAuthenticators()
  {
    // A new mutable list is returned, so changing it neither adds nor removes children.
    BAbstractClientAuthenticator[] abstractClientAuthenticators = (BAbstractClientAuthenticator[])getChildren(BAbstractClientAuthenticator.class);
    return new ArrayList<>(Arrays.asList(abstractClientAuthenticators));
  }

  /**
   * Gets the client authenticator object based on the authenticatorId.
   * @param authenticatorId The authenticatorId of the authenticator.
   * @return Client authenticator or null.
   */
  public BAbstractClientAuthenticator getAuthenticator(String authenticatorId)
  {
    // A null id returns null without scanning. Matching is exact and case-sensitive, and when
    // several authenticators share an id, the first child in slot order wins.
    if (authenticatorId == null) return null;

    BAbstractClientAuthenticator[] abstractClientAuthenticators = (BAbstractClientAuthenticator[])getChildren(BAbstractClientAuthenticator.class);

    for (BAbstractClientAuthenticator authenticator : abstractClientAuthenticators)
    {
      if (authenticatorId.equals(authenticator.getAuthenticatorId()))
      {
        return authenticator;
      }
    }
    return null;
  }

  /**
   * Gets the parent Cloud connection service of this object.
   * @return BCloudConnectionService parent {@link BCloudConnectionService}
   */
  public BCloudConnectionService getConnectionService()
  {
    // Throws ClassCastException if the parent is another type, and returns null when the folder
    // has no parent.
    return (BCloudConnectionService) this.getParent();
  }

  public void checkParentForRestrictedComponent(BComponent bComponent, Context context)
  {
    // bComponent is the prospective parent and must be a BCloudConnectionService. This keeps to
    // one folder per service, though a folder already held in a frozen slot is not rejected.
    CloudLinkUtils.checkParentForDuplicates(bComponent, this, BCloudConnectionService.TYPE, true, context);
  }
}

package com.tridium.silk;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.silk.SoapContext;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BWebServlet;
import javax.baja.web.WebOp;

/**
 * BSoapServlet implements a high level API for
 * a Soap servlet with class containment.
 */
@NiagaraType
public abstract class BSoapServlet extends BWebServlet
  implements Soaplet{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

public Type getType() { return TYPE; }
public static final Type TYPE = Sys.loadType(BSoapServlet.class);
  
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  
////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////
  
  /**
   * Default constructor
   */ 
  public BSoapServlet() { } 
  
  /**
   * Constructor with name argument
   */ 
  public BSoapServlet(String servletName) 
  { 
    // Only this constructor assigns the servlet name; the default constructor leaves it unset.
    setServletName(servletName); 
  }
  
////////////////////////////////////////////////////////////////
// Soaplet
////////////////////////////////////////////////////////////////
  
  @Override
  public abstract void service(SoapContext cx)
    throws Fault;

////////////////////////////////////////////////////////////////
// Service
////////////////////////////////////////////////////////////////
            
  public final void service(WebOp op)
    throws Exception
  {
    // Every web request goes to SoapletUtil with this servlet as the Soaplet. This method is
    // final, so subclasses handle requests only through service(SoapContext).
    SoapletUtil.service(op, this);
  }    
}

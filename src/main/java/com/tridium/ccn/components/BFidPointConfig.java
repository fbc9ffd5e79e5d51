package com.tridium.ccn.components;

import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * FID Point Config
 * The point config is used by the driver to identify information about a point 
 * and to allow the user to configure the point in Workbench.
 *
 */
@NiagaraType
/*
 pointIndex: index of the point.
 
 deviceType: device type.
 
 ctrlSensType: Field Panel point type (control or sensor).
 
 eUC:	Field Panel point name.
 */
@NiagaraProperties(
{
    	// All three ints default to 0 and eUC to an empty string. The no-argument constructor sets
    	// these same values.
    	@NiagaraProperty(
    			name = "pointIndex",
    			type = "int",
    			defaultValue = "0"
    	),
    	@NiagaraProperty(
    			name = "deviceType",
    			type = "int",
    			defaultValue = "0"
    	),
    		@NiagaraProperty(
    			name = "ctrlSensType",
    			type = "int",
    			defaultValue = "0"
    		),
    		@NiagaraProperty(
    			name = "eUC",
    			type = "String",
    			defaultValue = ""
    		)
}
)

public class BFidPointConfig
    extends BComponent
{
	

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "pointIndex"

  /**
   * Slot for the {@code pointIndex} property.
   * @see #getPointIndex
   * @see #setPointIndex
   */
  public static final Property pointIndex = newProperty(0, 0, null);

  /**
   * Get the {@code pointIndex} property.
   * @see #pointIndex
   */
  public int getPointIndex() { return getInt(pointIndex); }

  /**
   * Set the {@code pointIndex} property.
   * @see #pointIndex
   */
  public void setPointIndex(int v) { setInt(pointIndex, v, null); }

  //endregion Property "pointIndex"

  //region Property "deviceType"

  /**
   * Slot for the {@code deviceType} property.
   * @see #getDeviceType
   * @see #setDeviceType
   */
  public static final Property deviceType = newProperty(0, 0, null);

  /**
   * Get the {@code deviceType} property.
   * @see #deviceType
   */
  public int getDeviceType() { return getInt(deviceType); }

  /**
   * Set the {@code deviceType} property.
   * @see #deviceType
   */
  public void setDeviceType(int v) { setInt(deviceType, v, null); }

  //endregion Property "deviceType"

  //region Property "ctrlSensType"

  /**
   * Slot for the {@code ctrlSensType} property.
   * @see #getCtrlSensType
   * @see #setCtrlSensType
   */
  public static final Property ctrlSensType = newProperty(0, 0, null);

  /**
   * Get the {@code ctrlSensType} property.
   * @see #ctrlSensType
   */
  public int getCtrlSensType() { return getInt(ctrlSensType); }

  /**
   * Set the {@code ctrlSensType} property.
   * @see #ctrlSensType
   */
  public void setCtrlSensType(int v) { setInt(ctrlSensType, v, null); }

  //endregion Property "ctrlSensType"

  //region Property "eUC"

  /**
   * Slot for the {@code eUC} property.
   * @see #getEUC
   * @see #setEUC
   */
  public static final Property eUC = newProperty(0, "", null);

  /**
   * Get the {@code eUC} property.
   * @see #eUC
   */
  public String getEUC() { return getString(eUC); }

  /**
   * Set the {@code eUC} property.
   * @see #eUC
   */
  public void setEUC(String v) { setString(eUC, v, null); }

  //endregion Property "eUC"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFidPointConfig.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

    public BFidPointConfig()
    {
    	// The byte casts are needed because an int literal is not narrowed to byte when passed as
    	// an argument. Without them this call would not resolve to the four-value constructor.
    	this(0, (byte)0, (byte)0, "");
    }
	/**
	 *  Constructor.
	 */
	public BFidPointConfig(int _ptIdx, byte _devType, byte _ctrlSensType, String _euc)
	{
		// set property values
		setPointIndex(_ptIdx);
		// Device type and control/sensor type arrive as signed bytes and are widened to int. A
		// byte 0xC8 is therefore stored as -56, not 200, so only -128 to 127 can be set through
		// this constructor.
		setDeviceType(_devType);
		setCtrlSensType(_ctrlSensType);
		// BFidPointList escapes this value and uses it as the point's slot name, so it also
		// decides which points count as duplicates there.
		setEUC(_euc);
	}

	/**
	 *  Constructor.
	 */
	public BFidPointConfig(BFidPointConfig entry)
	{
		// set property values
		setPointIndex(entry.getPointIndex());
		// All four values are copied into a new, unparented component, and the source is left
		// unchanged. A null entry throws NullPointerException.
		setDeviceType(entry.getDeviceType());
		setCtrlSensType(entry.getCtrlSensType());
		setEUC(entry.getEUC());
	}

}

// Stand-in for the host framework: slot-code annotations, kept at run time so the type registry can read them.
package javax.baja.nre.annotations;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface NiagaraProperties
{
  NiagaraProperty[] value();
}

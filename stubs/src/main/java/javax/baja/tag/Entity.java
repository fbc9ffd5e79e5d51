// Stand-in for the host framework: something that can carry tags.
package javax.baja.tag;

public interface Entity
{
}

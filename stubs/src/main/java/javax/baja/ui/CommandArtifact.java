// Stand-in for the host framework's desktop UI: what a command leaves behind.
package javax.baja.ui;

public interface CommandArtifact
{
}

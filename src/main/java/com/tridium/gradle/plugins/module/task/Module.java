/*
 * Builds a module jar: an extra META-INF child spec adds a generated module.xml, unless that is
 * suppressed. After the normal archive step, copy signs the archive in place with the aliases from
 * the root signing profile and copies it to the install path. For installs whose directory ends in
 * bin/ext it also writes a detached .sig file beside the installed jar. The install directory also
 * decides, through isBinExtJar, whether the manifest depends on Baja.
 */
package com.tridium.gradle.plugins.module.task;

import com.tridium.gradle.plugins.module.action.WriteBytesAction;
import com.tridium.gradle.plugins.module.util.ModuleXml;
import com.tridium.gradle.plugins.signing.TaskUtil;
import com.tridium.signing.SigningProfile;

import groovy.lang.Closure;
import groovy.lang.DelegatesTo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import javax.baja.xml.XWriter;
import javax.inject.Inject;

import org.apache.commons.io.FileUtils;
import org.gradle.api.Action;
import org.gradle.api.GradleException;
import org.gradle.api.internal.file.collections.FileTreeAdapter;
import org.gradle.api.internal.file.collections.MapFileTree;
import org.gradle.api.internal.file.copy.CopySpecInternal;
import org.gradle.api.provider.PropertyState;
import org.gradle.api.provider.Provider;
import org.gradle.api.provider.ProviderFactory;
import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.Internal;
import org.gradle.api.tasks.Nested;
import org.gradle.api.tasks.Optional;
import org.gradle.api.tasks.OutputFile;
import org.gradle.api.tasks.TaskAction;
import org.gradle.api.tasks.bundling.Jar;
import org.gradle.util.ConfigureUtil;

/**
 * A custom archive spec for modules.
 */
public class Module extends Jar {
    /**
     * Comma-separated signing aliases held as a lazy property, so they may be set from a provider.
     */
    private final PropertyState<String> aliases = getProviderFactory().property(String.class);
    private String installName;
    private final PropertyState<File> installDir = getProviderFactory().property(File.class);
    /**
     * The module manifest rendered into META-INF/module.xml and exposed for configuration through
     * moduleManifest.
     */
    private final ModuleXml manifest = new ModuleXml(getProviderFactory(), getProject());
    private boolean surpressModuleXml = false;
    private CopySpecInternal metaInf;

    public Module() {
        String hostname;
        try {
            // The build host recorded in the manifest comes from the local host name, or "unknown"
            // when it cannot be resolved.
            hostname = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            hostname = "unknown";
        }
        getModuleManifest().setBuildHost(hostname);
        // Evaluated lazily, so an install directory set after construction still decides whether
        // the manifest depends on Baja.
        getModuleManifest().setDependsOnBaja(getProviderFactory().provider(() -> !isBinExtJar()));

        // The Callable is resolved only when the copy spec is walked, so manifest changes and the
        // suppress flag set during configuration are honoured.
        metaInf.from(new Callable<FileTreeAdapter>() {
            @Override
            public FileTreeAdapter call() throws Exception {
                MapFileTree source = new MapFileTree(
                        getTemporaryDirFactory(),
                        getFileSystem(),
                        getDirectoryFileTreeFactory()
                );

                // render module.xml
                if (!surpressModuleXml) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    try (XWriter writer = new XWriter(baos)) {
                        writer.prolog();
                        manifest.toElement().write(writer);
                    }
                    baos.flush();
                    byte[] mfbytes = baos.toByteArray();
                    // The rendered bytes are added as a generated file named module.xml inside the
                    // META-INF child spec.
                    source.add("module.xml", new WriteBytesAction(mfbytes));
                }

                return new FileTreeAdapter(source);
            }
        });
    }

    /**
     * Marked for injection so Gradle supplies the factory; the exception is thrown only if this
     * body itself runs.
     */
    @Inject
    public ProviderFactory getProviderFactory() {
        throw new UnsupportedOperationException();
    }

    @Input
    public String getAliases() {
        return aliases.get();
    }

    public void setAliases(String aliases) {
        this.aliases.set(aliases);
    }

    public void setAliases(Provider<String> aliases) {
        this.aliases.set(aliases);
    }

    /**
     * Falls back to base name plus extension, so base name "foo" and extension "jar" give
     * "foo.jar".
     */
    @Internal("Represented as part of installPath")
    public String getInstallName() {
        if (installName != null) {
            return installName;
        }
        return getBaseName() + "." + getExtension();
    }

    public void setInstallName(String installName) {
        this.installName = installName;
    }

    @Internal("Represented as part of installPath")
    public File getInstallDir() {
        return installDir.getOrNull();
    }

    public void setInstallDir(File installDir) {
        this.installDir.set(installDir);
    }

    public void setInstallDir(Provider<File> installDir) {
        this.installDir.set(installDir);
    }

    public void setInstallDir(String installDir) {
        // The string is resolved against the project directory only when the property is read.
        this.installDir.set(getProviderFactory().provider(() -> getProject().file(installDir)));
    }

    @OutputFile
    public File getInstallPath() {
        return new File(getInstallDir(), getInstallName());
    }

    @OutputFile
    @Optional
    public File getSignatureFile() {
        // Only bin/ext installs get a signature file, named after the install name plus ".sig",
        // such as "foo.jar.sig" in the same directory.
        if (isBinExtJar()) {
            return new File(getInstallDir(), getInstallName() + ".sig");
        }
        return null;
    }

    @Nested
    public ModuleXml getModuleManifest() {
        return manifest;
    }

    public void moduleManifest(@DelegatesTo(ModuleXml.class) Closure<ModuleXml> c) {
        moduleManifest(ConfigureUtil.configureUsing(c));
    }

    public void moduleManifest(Action<ModuleXml> action) {
        action.execute(manifest);
    }

    @Input
    public boolean getSurpressModuleXml() {
        return surpressModuleXml;
    }

    public void setSurpressModuleXml(boolean surpressModuleXml) {
        this.surpressModuleXml = surpressModuleXml;
    }

    @Override
    protected CopySpecInternal createRootSpec() {
        CopySpecInternal rootSpec = super.createRootSpec();
        // metaInf is a nested child of a spec that writes into META-INF, so files added to it land
        // under META-INF in the archive.
        metaInf = (CopySpecInternal) rootSpec.addChild().into("META-INF");
        metaInf = (CopySpecInternal) metaInf.addChild();
        return rootSpec;
    }

    public void configure(Action<Module> configureAction) {
        configureAction.execute(this);
    }

    @Override
    @TaskAction
    protected void copy() {
        // The unsigned archive is built first at the archive path; every signing step below works
        // on that file or on its installed copy.
        super.copy();

        final File archivePath = getArchivePath();
        final File installPath = getInstallPath();

        getProject().getLogger().info("Archive Path: {}", archivePath.toString());
        getProject().getLogger().info("Install Path: {}", installPath.toString());

        try {
            SigningProfile profile = TaskUtil.getRootSigningProfile(this);

            Path tmpJarFile = archivePath.toPath();
            Path jarFile = installPath.toPath().toAbsolutePath();

            // Aliases are split on commas, so "a,b" gives two aliases; the first one also signs
            // the .sig file.
            String[] aliases = getAliases().split(",");
            if (aliases.length <= 0) {
                throw new IllegalArgumentException("Must specify at least one alias");
            }

            // The archive is signed in place, with the same path as source and target.
            profile.signArchiveFile(aliases, tmpJarFile, tmpJarFile);

            // Canonical paths are compared so the archive is not copied onto itself when the
            // install path and the archive path are the same file.
            if (!archivePath.getCanonicalPath().equals(installPath.getCanonicalPath())) {
                FileUtils.copyFile(archivePath, installPath, false);
            }

            // BinExt modules require a signature file; other types do not
            File sigFile = getSignatureFile();
            if (sigFile != null) {
                getProject().getLogger().info("Generic file signature using {} for {}", aliases[0], jarFile.toString());
                // The signature covers the installed jar, so this step has to follow the copy
                // above.
                profile.signSigFile(aliases[0], jarFile, sigFile.toPath());
            }
        } catch (Exception e) {
            // Any failure in signing or copying stops the build with a single signing error.
            throw new GradleException("Could not sign module", e);
        }
    }

    /**
     * True only when the install directory, with backslashes turned into slashes, ends in
     * "bin/ext"; for example C:\n4\bin\ext matches.
     */
    @Internal
    private boolean isBinExtJar() {
        // on windows installDir may have backslashes, so we convert and check
        return getInstallDir().toString().replace('\\', '/').endsWith("bin/ext");
    }
}

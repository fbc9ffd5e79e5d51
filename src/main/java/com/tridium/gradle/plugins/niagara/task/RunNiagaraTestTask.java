package com.tridium.gradle.plugins.niagara.task;

import com.tridium.gradle.plugins.niagara.util.NiagaraEnvironmentTransformer;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.gradle.api.provider.PropertyState;
import org.gradle.api.provider.Provider;
import org.gradle.api.provider.ProviderFactory;
import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.Optional;
import org.gradle.api.tasks.TaskAction;
import org.gradle.nativeplatform.test.tasks.RunTestExecutable;

/**
 * Task to run the Niagara sdk test utility.
 *
 */
public class RunNiagaraTestTask extends RunTestExecutable {

    /**
     * Gradle generates this getter for tasks it creates, so the body runs only when no injection
     * happens. The module field calls it during construction, so instances must be created by
     * Gradle.
     */
    @Inject
    protected ProviderFactory getProviderFactory() {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns the test groups to run. By default runs all tests.
     *
     * @return the list of test groups
     */
    @Input
    @Optional
    public List<String> getGroups() {
        return groups;
    }

    /**
     * Set the test groups to run.
     *
     * @param groups the test groups to run
     */
    public void setGroups(List<String> groups) {
        this.groups = groups;
    }

    /**
     * System properties to set for the test
     *
     * @return the system properties as a map
     */
    @Input
    @Optional
    public Map<String, String> getSystemProperties() {
        return systemProperties;
    }

    /**
     * Set the system properties to use for the test
     *
     * @param systemProperties the system properties to set
     */
    public void setSystemProperties(Map<String, String> systemProperties) {
        this.systemProperties = systemProperties;
    }

    /**
     * Return the name of the module under test.
     *
     * @return the test module name
     */
    @Input
    public String getModule() {
        return module.getOrNull();
    }

    /**
     * Set the name of the module under test.
     *
     * @param module module name
     */
    public void setModule(String module) {
        this.module.set(module);
    }

    /**
     * Provider for the test module
     *
     * @param module module provider
     */
    public void setModule(Provider<String> module) {
        this.module.set(module);
    }

    @Override
    @TaskAction
    protected void exec() {
        // project.property throws when niagara_home is not defined.
        setExecutable(String.valueOf(getProject().property("niagara_home")) + "/bin/test");

        // This is the same environment setup as NiagaraExecTask, applied here before super.exec.
        Map<String, String> environment =
                new NiagaraEnvironmentTransformer().addNiagaraEnvironment(getProject(), getEnvironment());
        setEnvironment(environment);

        // The argument order is the module name, then -groups, then -output, then system
        // properties.
        List<String> argsList = new LinkedList<>();

        argsList.add(getModule());
        // exec assumes groups and systemProperties are non-null, even though both inputs are
        // marked optional. The -groups argument is written only for a non-empty list. Example: [a,
        // b] gives "-groups:a,b".
        if (!groups.isEmpty()) {
            argsList.add("-groups:" + groups.stream().collect(Collectors.joining(",")));
        }
        argsList.add("-output:" + getOutputDir().getAbsolutePath());

        if (!systemProperties.isEmpty()) {
            for (Map.Entry<String, String> entry : systemProperties.entrySet()) {
                // Example: key "x" with value "1" gives "-@Dx=1". A null or empty value gives just
                // "-@Dx". Properties appear in HashMap iteration order.
                String arg = "-@D" + entry.getKey();
                if (entry.getValue() != null && !entry.getValue().isEmpty()) {
                    arg = arg + "=" + entry.getValue();
                }
                argsList.add(arg);
            }
        }
        setArgs(argsList);

        super.exec();
    }

    /**
     * By default no group filter is passed, so all test groups run.
     */
    List<String> groups = Collections.emptyList();
    Map<String, String> systemProperties = new HashMap<>();
    PropertyState<String> module = getProviderFactory().property(String.class);
}

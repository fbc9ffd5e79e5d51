package com.tridium.gradle.plugins.niagara.util;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.gradle.api.Project;

/**
 * Adds the framework environment to the environment a program runs with: the framework folders
 * from the project properties niagara_home and niagara_user_home, and on the path the framework's
 * bin folder and the npm home (npm_home, by default the "node" folder under niagara_dev_home),
 * which is also npm's prefix, so that global npm modules install where NpmGlobalInstallTask looks
 * for them. A property that is not set adds nothing.
 */
public class NiagaraEnvironmentTransformer {
    /**
     * @return a new map: the given variables as strings plus the framework ones
     */
    public Map<String, String> addNiagaraEnvironment(Project project, Map<String, ?> environment) {
        Map<String, String> result = new HashMap<>();
        environment.forEach((name, value) -> result.put(name, String.valueOf(value)));

        NiagaraPlatform platform = NiagaraPlatform.getCurrent();
        String niagaraHome = findProperty(project, "niagara_home");
        String niagaraUserHome = findProperty(project, "niagara_user_home");
        String niagaraDevHome = findProperty(project, "niagara_dev_home");
        String npmHome = findProperty(project, "npm_home");
        if (npmHome == null && niagaraDevHome != null) {
            npmHome = niagaraDevHome + platform.getFileSeparator() + "node";
        }

        StringBuilder path = new StringBuilder();
        if (niagaraHome != null) {
            result.put("NIAGARA_HOME", niagaraHome);
            path.append(niagaraHome).append(platform.getFileSeparator()).append("bin").append(File.pathSeparator);
        }
        if (niagaraUserHome != null) {
            result.put("NIAGARA_USER_HOME", niagaraUserHome);
        }
        if (npmHome != null) {
            result.put("npm_config_prefix", npmHome);
            path.append(npmHome);
            // npm puts the programs of global modules in the prefix on Windows, in its bin elsewhere
            if (!platform.isWindows()) {
                path.append(platform.getFileSeparator()).append("bin");
            }
            path.append(File.pathSeparator);
        }

        String pathName = result.keySet().stream().filter("PATH"::equalsIgnoreCase).findFirst().orElse("PATH");
        result.put(pathName, path + result.getOrDefault(pathName, ""));
        return result;
    }

    private static String findProperty(Project project, String name) {
        Object value = project.findProperty(name);
        return value == null ? null : String.valueOf(value);
    }
}

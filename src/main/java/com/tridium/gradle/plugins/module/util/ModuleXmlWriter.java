package com.tridium.gradle.plugins.module.util;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.baja.xml.XElem;
import javax.baja.xml.XParser;
import javax.baja.xml.XWriter;

import org.gradle.api.logging.Logger;
import org.gradle.api.logging.Logging;

/**
 * Class to assemble a module XML object in memory.
 *
 */
public class ModuleXmlWriter {

    /**
     * Returns module attributes map.
     * @return module attributes
     */
    public Map<String, String> getModuleAttributes() {
        // This is the live map the writer reads, not a copy. Callers fill it directly because
        // there are no setters.
        return moduleAttributes;
    }

    /**
     * Returns module partial files
     * @return set of types.xml partial files
     */
    public Set<Path> getIncludes() {
        return includes;
    }

    /**
     * Returns the module dependencies.
     * @return module dependencies
     */
    public Set<NiagaraModuleDependency> getDependencies() {
        return dependencies;
    }
    /**
     * Returns the moduleParts elements to be included in module.xml
     * @return module parts
     */
    public Set<ModulePart> getModuleParts() {
        return moduleParts;
    }

    /**
     * Assembles module xml & types.xml as an XElem ready to be modified in-memory or written to a file.
     * @return module.xml XElem object
     * @throws Exception on xml error
     */
    public XElem generate() throws Exception {
        // The element order is fixed here: attributes, dependencies, dirs, types or include
        // elements, then moduleParts. generate() rebuilds the tree on every call, so later changes
        // to the collections show up in the next result.
        XElem root = new XElem("module");
        // Apply general attributes
        for (Map.Entry<String, String> entry : moduleAttributes.entrySet()) {
            root.addAttr(entry.getKey(), entry.getValue());
        }

        // Add dependency elements if we have any
        XElem dependencies = new XElem("dependencies");
        // An empty dependencies element is never written. The element is left out entirely when
        // the set is empty.
        if (!this.dependencies.isEmpty()) {
            // Elements come out in HashSet iteration order, not in insertion order.
            for (NiagaraModuleDependency niagaraModuleDependency : this.dependencies) {
                dependencies.addContent(niagaraModuleDependency.asXml());
            }
            root.addContent(dependencies);
        }

        root.addContent(new XElem("dirs"));

        // Add type includes
        if (!includes.isEmpty()) {
            for (Path includeFile : includes) {
                try (BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(includeFile.toFile()))) {
                    XParser parser = XParser.make(inputStream);
                    List<XElem> includeElements = new LinkedList<>();

                    // In case of parsing errors, we will read the types that we can from the include but warn about it.
                    while (parser.next() != -1) {
                        try {
                            includeElements.add(parser.parseCurrent(false));
                        } catch (Exception e) {
                            log.warn("Error processing: " + includeFile.toAbsolutePath().toString());
                            log.debug("Caused by", e);
                        }
                    }

                    for (XElem includeElem : includeElements) {
                        // A top-level element whose name already exists under root is merged into
                        // that element. This applies to "types" and also to "dirs" or
                        // "dependencies". A new name is added as a sibling.
                        XElem existingElem = root.elem(includeElem.name());
                        if (existingElem != null) {
                            // Merge types elements together
                            for (XElem child : includeElem.elems()) {
                                // Each child is detached from the include element before it is
                                // added to the existing one.
                                includeElem.removeContent(child);
                                existingElem.addContent(child);
                            }
                        } else {
                            root.addContent(includeElem);
                        }
                    }
                }
            }
        } else {
            // No includes, add the empty types element
            root.addContent(new XElem("types"));
        }

        // Add moduleParts if we have any
        if (!moduleParts.isEmpty()) {
            XElem moduleParts = new XElem("moduleParts");
            for (ModulePart modulePart : this.moduleParts) {
                moduleParts.addContent(modulePart.asXml());
            }
            root.addContent(moduleParts);
        }
        return root;
    }

    /**
     * Writes the current module to the specified Path in XML.
     * @param output path to write
     * @throws Exception on xml error
     */
    public void save(Path output) throws Exception {
        // The writer is closed even if generation or writing throws, which leaves a partly written
        // file.
        try (XWriter writer = new XWriter(output.toFile())) {
            generate().write(writer);
        }
    }

    private final Map<String, String> moduleAttributes = new HashMap<>();
    private final Set<Path> includes = new HashSet<>();
    private final Set<ModulePart> moduleParts = new HashSet<>();
    private final Set<NiagaraModuleDependency> dependencies = new HashSet<>();
    private static final Logger log = Logging.getLogger(ModuleXmlWriter.class);
}

/*
 * Backs a JavaScript playground by handing out script source and storing scripts that users
 * submit. The load action returns the text of the default script file when it is given an empty
 * id, or the text of a previously saved file when it is given that file's id. The save action runs
 * only while enableSave is true; it writes the code under a fresh id in the jsPlaygroundCode
 * folder under station home and returns that id. Save and load share that folder, so the id that
 * save returns is what load expects back.
 */
package com.tridium.docdeveloper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.baja.file.BIFile;
import javax.baja.file.BajaFileUtil;
import javax.baja.file.types.text.BJavascriptFile;
import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.util.FileUtil;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BUuid;

/*
 * Component backing the JS Playground
 */
@NiagaraType
@NiagaraProperties ({
        @NiagaraProperty(
                name = "help",
                type = "BOrd",
                defaultValue = "BOrd.NULL",
                flags = 260
        ),
        @NiagaraProperty(
                name = "defaultJsFile",
                type = "BOrd",
                defaultValue = "BOrd.NULL",
                flags = 4
        ),
        @NiagaraProperty(
                name = "enableSave",
                type = "boolean",
                defaultValue = "false",
                flags = 260
        )
})
@NiagaraActions({
        @NiagaraAction(
                name = "save",
                parameterType = "BString",
                defaultValue = "BString.DEFAULT",
                returnType = "BString",
                flags = 260
        ),
        @NiagaraAction(
                name = "load",
                parameterType = "BString",
                defaultValue = "BString.DEFAULT",
                returnType = "BString",
                flags = 260
        )
})
public final class BJsPlayground
        extends BComponent
{

    //region Properties + Actions
    /*-
    help
    defaultJsFile
    enableSave
    save
    load
    -*/

    //region help property
    public BOrd getHelp() { return (BOrd) get(help); }
    public void setHelp(BOrd v) { set(help, v, null); }

    public static final Property help = newProperty(260, BOrd.NULL, null);
    //endregion
    
    //region defaultJsFile
    public BOrd getDefaultJsFile() { return (BOrd) get(defaultJsFile); }
    public void setDefaultJsFile(BOrd v) { set(defaultJsFile, v, null); }

    // This is the script returned when load gets no id, and it is used only when it resolves to a
    // JavaScript file.
    public static final Property defaultJsFile = newProperty(4, BOrd.NULL, null);
    //endregion
    
    //region enableSave
    public boolean getEnableSave() { return getBoolean(enableSave); }
    public void setEnableSave(boolean v) { setBoolean(enableSave, v, null); }

    // Saving is off by default, so doSave refuses every call until this is set to true.
    public static final Property enableSave = newProperty(260, false, null);
    //endregion
    
    //region save
    public BString save(BString parameter) { return (BString) invoke(save, parameter, null); }

    // Invoking save runs doSave with the code string and returns the new id.
    public static final Action save = newAction(260, BString.DEFAULT, null);
    //endregion
    
    //region load
    public BString load(BString parameter) { return (BString) invoke(load, parameter, null); }

    // Invoking load runs doLoad, and an empty parameter asks for the default script.
    public static final Action load = newAction(260, BString.DEFAULT, null);
    //endregion
    //endregion

    //region Fields
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BJsPlayground.class);
    //endregion

    //region Methods
    public BString doLoad(BString id, Context cx) throws Exception
    {
        // An empty id selects the default script, and any other id names a saved file.
        if (id.getString().isEmpty())
        {
            if (!getDefaultJsFile().isNull())
            {
                BIFile file = (BIFile) getDefaultJsFile().get(BLocalHost.INSTANCE, cx);
                // If the ord points at anything other than a JavaScript file, nothing is read and
                // the default string below is returned.
                if (file instanceof BJavascriptFile)
                {
                    return BString.make(BajaFileUtil.readString(file));
                }
            }
        }
        else
        {
            File userCodeDir = new File(Sys.getStationHome(), userDirName);
            if (userCodeDir.exists())
            {
                // For the id abc this is jsPlaygroundCode/abc.js; ids from doSave carry no
                // extension, so one is added here.
                File userFile = new File(userCodeDir, id + ".js");
                // only files directly inside the user code directory may be read
                if (userFile.exists() && userCodeDir.equals(userFile.getParentFile()))
                {
                    return BString.make(FileUtil.readString(userFile));
                }
            }
        }

        // Reached when the id has no matching file, the folder does not exist yet, or no usable
        // default script is set.
        return BString.DEFAULT;
    }

    public BString doSave(BString jsCode) throws Exception {
        // Checked first, so nothing is created on disk while saving is disabled.
        if (!getEnableSave())
        {
            throw new IllegalStateException("Saving is not enabled");
        }

        String code = jsCode.toString();
        // Each call takes a new compact UUID string, so every save makes a new file; any '*'
        // becomes '0' and any '$' becomes '1', so the id holds neither character.
        String id = BUuid.make().toCompactString().
                replace('*', '0').
                replace('$', '1');

        File userCodeDir = new File(Sys.getStationHome(), userDirName);
        if (!userCodeDir.exists())
        {
            // mkdir creates only this last folder, so it depends on station home already existing.
            if (!userCodeDir.mkdir()) throw new IOException("Could not create User Code Directory");
        }

        File codeFile = new File(userCodeDir, id + ".js");
        // try-with-resources closes the stream even if the write fails, and an existing file with
        // the same name would be overwritten.
        try (FileOutputStream out = new FileOutputStream(codeFile);) {
            byte[] writeData = code.getBytes("UTF-8");
            out.write(writeData);
        }

        // The caller keeps this id and passes it to load to get the code back.
        return BString.make(id);
    }
    //endregion

    //region BObject Methods
    public BIcon getIcon() { return icon; }
    private static final BIcon icon = BIcon.std("script.png");
    //endregion

    //region Private Constants
    private static final String userDirName = "jsPlaygroundCode";
    //endregion
}

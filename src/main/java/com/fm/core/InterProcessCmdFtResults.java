/*
 * Jackson bean that skips unknown properties, with the same shape for a command and its answer. A
 * new object has id 0, null type and params, commandDone false and null text. Because the
 * factory's ids start at 1, id 0 never comes from the factory.
 */
package com.fm.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fm.core.enums.InterProcessCommandType;

/**
 * One command exchanged with a separate player process, with its result ("Ft" = "with"). The
 * receiver answers every command with the same cmdId and sets commandDone. The params keep their
 * class name on the wire, so they come back as their own class after a JSON round trip.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class InterProcessCmdFtResults {
    private long cmdId;
    private InterProcessCommandType commandType;
    /**
     * With the class id, the receiving process must have each params class under the same fully
     * qualified name to read the params back.
     */
    @JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
    private Object cmdParams;
    private boolean commandDone;
    private String resultText;

    public InterProcessCmdFtResults() {
    }

    public long getCmdId() {
        return cmdId;
    }

    public void setCmdId(long cmdId) {
        this.cmdId = cmdId;
    }

    public InterProcessCommandType getCommandType() {
        return commandType;
    }

    public void setCommandType(InterProcessCommandType commandType) {
        this.commandType = commandType;
    }

    public Object getCmdParams() {
        return cmdParams;
    }

    public void setCmdParams(Object cmdParams) {
        this.cmdParams = cmdParams;
    }

    public boolean isCommandDone() {
        return commandDone;
    }

    public void setCommandDone(boolean commandDone) {
        this.commandDone = commandDone;
    }

    public String getResultText() {
        return resultText;
    }

    public void setResultText(String resultText) {
        this.resultText = resultText;
    }
}

/*
 * A plain holder that the parser fills and SdkTask.loadConfigXml reads; that method uses only the
 * first template and treats null or empty as no profile.
 */
package app.reader.sdk.comm.config;

import app.tlv.AudioConfig;

import java.util.List;

/**
 * What PacketParser.loadTemplates read from a reader config XML: whether the file opened, and the
 * settings found (null when the file did not parse).
 */
public class TemplateResult {
    public boolean opened;
    public List<AudioConfig> templates;
}

package org.zennoren.plugins.report.configuration;

import com.github.joschi.jadconfig.Parameter;
import com.github.joschi.jadconfig.validators.PositiveIntegerValidator;

import java.net.URI;

import org.graylog2.plugin.PluginConfigBean;

/**
 * The report settings: the system user reports are generated as, how many widgets run at once,
 * the web front end the browser prints, the browser and its driver, and the render and download
 * timeouts.
 */
@SuppressWarnings("FieldMayBeFinal")
public class ReportPluginConfiguration implements PluginConfigBean {
    @Parameter("report_user")
    private String user = "report_user";

    @Parameter(value = "report_widget_chunk_size", validators = PositiveIntegerValidator.class)
    private int widgetChunkSize = 5;

    /** The web front end the browser opens; report pages are resolved against it. */
    @Parameter("report_render_uri")
    private URI renderUri = URI.create("http://127.0.0.1:9000/");

    /** Lets the browser run without its sandbox, which running as root needs. */
    @Parameter("report_disable_sandbox")
    private boolean disableSandbox = false;

    /** Seconds the browser may take to sign in and to render a report. */
    @Parameter(value = "report_generation_timeout", validators = PositiveIntegerValidator.class)
    private int generationTimeout = 60;

    /** Seconds the browser may take to print the rendered report. */
    @Parameter(value = "report_print_timeout", validators = PositiveIntegerValidator.class)
    private int printTimeout = 60;

    /** Seconds a download waits for its render before the report job renders it instead. */
    @Parameter(value = "report_download_now_timeout", validators = PositiveIntegerValidator.class)
    private int downloadNowTimeout = 10;

    @Parameter("report_chromium_binary")
    private String chromiumBinary = "/usr/bin/chromium";

    @Parameter("report_chromedriver_binary")
    private String chromedriverBinary = "/usr/bin/chromedriver";

    public String getUser() {
        return user;
    }

    public int getWidgetChunkSize() {
        return widgetChunkSize;
    }

    public URI getRenderUri() {
        return renderUri;
    }

    public boolean getDisableSandbox() {
        return disableSandbox;
    }

    public int getGenerationTimeout() {
        return generationTimeout;
    }

    public int getPrintTimeout() {
        return printTimeout;
    }

    public int getDownloadNowTimeout() {
        return downloadNowTimeout;
    }

    public String getChromiumBinary() {
        return chromiumBinary;
    }

    public String getChromedriverBinary() {
        return chromedriverBinary;
    }
}

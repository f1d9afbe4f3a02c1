/*
 * Runs as a scheduler job. execute reads the trigger's Data and builds a RenderReportRequest,
 * which loads the report again and stamps the current time. It renders through
 * ReportGenerationService, mails the file, deletes it, and writes a SUCCESS history entry. Errors
 * after the report is loaded go through failed, which logs, writes FAILURE with the message and
 * throws so the trigger ends with an error. DEFINITION_INSTANCE and Data.create are what
 * ReportGenerationService uses to make one-time triggers of this job.
 */
package org.zennoren.plugins.report.render;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.File;
import java.io.IOException;
import java.util.Optional;

import javax.annotation.Nullable;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.graylog2.database.NotFoundException;
import org.graylog2.plugin.indexer.searches.timeranges.TimeRange;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zennoren.plugins.report.api.ReportConfiguration;
import org.zennoren.plugins.report.history.ReportHistory;
import org.zennoren.plugins.report.history.ReportHistoryService;
import org.zennoren.plugins.report.history.ReportStatus;
import org.zennoren.plugins.report.rest.requests.ReportDelivery;
import org.zennoren.scheduler.Job;
import org.zennoren.scheduler.JobDefinitionConfig;
import org.zennoren.scheduler.JobDefinitionDto;
import org.zennoren.scheduler.JobExecutionContext;
import org.zennoren.scheduler.JobExecutionException;
import org.zennoren.scheduler.JobTriggerData;
import org.zennoren.scheduler.JobTriggerUpdate;

/**
 * Renders a report in its delivery format, mails the file to the delivery's recipients and writes
 * the generation to the report's history. A failed render is written as a failed generation and
 * mails nothing.
 */
public class ReportJob implements Job {
    private static final Logger LOG = LoggerFactory.getLogger(ReportJob.class);
    public static final String TYPE_NAME = "report-generation-v1";

    /**
     * A fixed definition with a constant id, handed to findOrCreate each time a one-time trigger
     * is made.
     */
    public static final JobDefinitionDto DEFINITION_INSTANCE = JobDefinitionDto.builder()
            .id("5a1e2b3c4d5e6f7a8b9c0d1e")
            .title("Report Generation Job")
            .description("Built-in job definition for rendering and mailing reports.")
            .config(Config.create())
            .build();

    private final ReportGenerationService reportGenerationService;
    private final RenderReportRequest.Factory renderReportRequestFactory;
    private final ReportHistoryService reportHistoryService;
    private final Session mailSession;
    private final String fromEmail;

    /**
     * Assisted-inject factory: the caller supplies the job definition and every other constructor
     * argument is injected.
     */
    public interface Factory extends Job.Factory<ReportJob> {
        @Override
        ReportJob create(JobDefinitionDto jobDefinition);
    }

    @Inject
    public ReportJob(@Assisted JobDefinitionDto jobDefinition,
                     ReportGenerationService reportGenerationService,
                     RenderReportRequest.Factory renderReportRequestFactory,
                     ReportHistoryService reportHistoryService,
                     Session mailSession,
                     @Named("transport_email_from_email") String fromEmail) {
        this.reportGenerationService = reportGenerationService;
        this.renderReportRequestFactory = renderReportRequestFactory;
        this.reportHistoryService = reportHistoryService;
        this.mailSession = mailSession;
        this.fromEmail = fromEmail;
    }

    @Override
    public JobTriggerUpdate execute(JobExecutionContext ctx) throws JobExecutionException {
        // Trigger data is cast to Data. A trigger without data throws IllegalStateException, not
        // JobExecutionException, and writes no history.
        final Data data = ctx.trigger().data().map(d -> (Data) d).orElseThrow(() -> new IllegalStateException("Missing job trigger data"));
        final RenderReportRequest request;
        try {
            // The user and time range come from the trigger. The report is loaded again, and
            // triggeredAt is the time of this run, not of the trigger's creation.
            request = renderReportRequestFactory.create(data.reportId(), Optional.ofNullable(data.timeRange()), data.user());
        } catch (NotFoundException e) {
            // A report that no longer exists ends the trigger with an error and writes no history
            // entry.
            throw new JobExecutionException(e.getMessage(), ctx.trigger(), JobTriggerUpdate.withError(ctx.trigger()), e);
        }
        final ReportConfiguration report = request.report();

        final Optional<ReportAsset> asset;
        try {
            asset = reportGenerationService.fetch(request);
        } catch (RenderException | RuntimeException e) {
            return failed(ctx, report, "Unable to render report <" + report.id() + ">: " + e.getMessage(), e);
        }
        // A render that yields no file counts as a failed generation.
        if (asset.isEmpty()) {
            return failed(ctx, report, "Report <" + report.id() + "> has no content to send.", null);
        }

        try {
            sendEmail(report, asset.get());
        } catch (MessagingException | IOException e) {
            return failed(ctx, report, "Unable to mail report <" + report.id() + ">: " + e.getMessage(), e);
        } finally {
            // Runs after failed has thrown too, so the temporary file is removed on both the
            // success and the mail-failure paths.
            asset.get().file().delete();
        }
        // Reached after a sent mail and also when sendEmail skipped sending for lack of
        // recipients.
        reportHistoryService.save(ReportHistory.create(report.id(), ReportStatus.SUCCESS, null));
        return ctx.jobTriggerUpdates().scheduleNextExecution();
    }

    /**
     * Declared to return JobTriggerUpdate but always throws, which lets callers write return
     * failed(...). History is saved before the throw.
     */
    private JobTriggerUpdate failed(JobExecutionContext ctx, ReportConfiguration report, String message, @Nullable Throwable cause) throws JobExecutionException {
        LOG.error(message, cause);
        reportHistoryService.save(ReportHistory.create(report.id(), ReportStatus.FAILURE, message));
        throw new JobExecutionException(message, ctx.trigger(), JobTriggerUpdate.withError(ctx.trigger()), cause);
    }

    /**
     * One mail to all recipients: the delivery's subject (the report title without one), its body
     * as text, and the file attached under the report title.
     */
    private void sendEmail(ReportConfiguration report, ReportAsset asset) throws MessagingException, IOException {
        final ReportDelivery delivery = report.delivery();
        // No recipients is not an error: nothing is sent, and execute still records SUCCESS.
        if (delivery.recipients().isEmpty()) {
            LOG.warn("Report <{}> has no recipients, not sending it.", report.id());
            return;
        }
        final MimeMessage message = new MimeMessage(mailSession);
        message.setFrom(new InternetAddress(fromEmail));
        // Every recipient goes into the To header of one message, so each sees the others.
        for (String recipient : delivery.recipients()) {
            message.addRecipient(Message.RecipientType.TO, new InternetAddress(recipient));
        }
        // Only a null subject falls back to the title. An empty subject is kept as it is.
        message.setSubject(delivery.subject() != null ? delivery.subject() : report.title());

        final MimeBodyPart text = new MimeBodyPart();
        text.setText(delivery.body() != null ? delivery.body() : "");
        final MimeBodyPart attachment = new MimeBodyPart();
        // The attachment takes the asset's media type. A null encoding leaves the transfer
        // encoding to JavaMail.
        attachment.attachFile(asset.file(), asset.mediaType(), null);
        // Slashes in the title become dashes, and the file's extension is appended: title
        // "Ops/Weekly" with file "r123.pdf" gives "Ops-Weekly.pdf".
        attachment.setFileName(report.title().replaceAll("/", "-") + suffixOf(asset.file()));
        message.setContent(new MimeMultipart(text, attachment));

        // A MessagingException from sending reaches execute's catch and becomes a failed
        // generation.
        Transport.send(message);
        LOG.info("Sent report <{}> to {} recipients.", report.id(), delivery.recipients().size());
    }

    /**
     * Extension from the last dot, dot included: "a.b.pdf" gives ".pdf", and a name without a dot
     * gives "".
     */
    private static String suffixOf(File file) {
        final String name = file.getName();
        final int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot);
    }

    public record Config(@JsonProperty("type") String type) implements JobDefinitionConfig {
        public static Config create() {
            return new Config(TYPE_NAME);
        }
    }

    /**
     * One render: the report, the user it renders as, and the time range for all widgets, if any.
     */
    @JsonTypeName(TYPE_NAME)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record Data(@JsonProperty("type") String type,
                       @JsonProperty("report_id") String reportId,
                       @JsonProperty("user") String user,
                       @Nullable @JsonProperty("time_range") TimeRange timeRange) implements JobTriggerData {
        /**
         * An absent time range is stored as null. execute turns it back into Optional.empty()
         * through Optional.ofNullable.
         */
        public static Data create(RenderReportRequest request) {
            return new Data(TYPE_NAME, request.report().id(), request.user(), request.timeRange().orElse(null));
        }
    }
}

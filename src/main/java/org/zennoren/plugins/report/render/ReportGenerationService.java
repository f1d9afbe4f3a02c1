package org.zennoren.plugins.report.render;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.inject.Singleton;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.graylog2.database.NotFoundException;
import org.zennoren.plugins.report.api.ReportConfiguration;
import org.zennoren.plugins.report.api.ReportService;
import org.zennoren.plugins.report.configuration.ReportPluginConfiguration;
import org.zennoren.plugins.report.rest.requests.ReportDelivery;
import org.zennoren.scheduler.DBJobDefinitionService;
import org.zennoren.scheduler.DBJobTriggerService;
import org.zennoren.scheduler.JobDefinitionDto;
import org.zennoren.scheduler.JobTriggerDto;
import org.zennoren.scheduler.schedule.OnceJobSchedule;

/**
 * Renders reports in their delivery format, now or through a one-time trigger of the report job,
 * which renders and mails them. Each render gets a new renderer, so the names a renderer hands out
 * are unique within one file.
 */
@Singleton
public class ReportGenerationService {
    private final ReportService reportService;
    private final Map<ReportDelivery.Format, Provider<FormatRenderer>> renderers;
    private final DBJobDefinitionService jobDefinitionService;
    private final DBJobTriggerService jobTriggerService;
    private final int downloadNowTimeout;
    private final ExecutorService executor = Executors.newCachedThreadPool(
            new ThreadFactoryBuilder().setNameFormat("report-generation-%d").setDaemon(true).build());

    /**
     * The result of a download: the file when the render ended within the wait, else the trigger
     * of the report job that renders it later.
     */
    public record GenerateReportResult(Optional<ReportAsset> file, Optional<JobTriggerDto> jobTrigger) {
    }

    @Inject
    public ReportGenerationService(ReportService reportService,
                                   Map<ReportDelivery.Format, Provider<FormatRenderer>> renderers,
                                   DBJobDefinitionService jobDefinitionService,
                                   DBJobTriggerService jobTriggerService,
                                   ReportPluginConfiguration pluginConfiguration) {
        this.reportService = reportService;
        this.renderers = renderers;
        this.jobDefinitionService = jobDefinitionService;
        this.jobTriggerService = jobTriggerService;
        // Seconds a download waits for its render ("report_download_now_timeout").
        this.downloadNowTimeout = pluginConfiguration.getDownloadNowTimeout();
    }

    public ReportConfiguration getReportConfiguration(String reportId) throws NotFoundException {
        final ReportConfiguration report = reportService.load(reportId);
        if (report == null) {
            throw new NotFoundException("Unable to find report <" + reportId + ">");
        }
        return report;
    }

    /**
     * Renders the report in its delivery's format; empty when the report yields no file.
     */
    public Optional<ReportAsset> fetch(RenderReportRequest request) throws RenderException {
        final ReportDelivery.Format format = request.report().delivery().format();
        final Provider<FormatRenderer> renderer = renderers.get(format);
        if (renderer == null) {
            throw new RenderException("No renderer for report format <" + format + ">", null);
        }
        return renderer.get().fetch(request);
    }

    /**
     * Renders the report and answers the file when the render ends within the configured wait.
     * Otherwise the render runs on to its end, its file is then deleted, and a one-time trigger of
     * the report job renders and mails the report later.
     */
    public GenerateReportResult generateReportNowOrAsynchronously(RenderReportRequest request) throws RenderException {
        final Future<Optional<ReportAsset>> render = executor.submit(() -> fetch(request));
        try {
            return new GenerateReportResult(render.get(downloadNowTimeout, TimeUnit.SECONDS), Optional.empty());
        } catch (TimeoutException e) {
            executor.submit(() -> render.get().map(asset -> asset.file().delete()));
            return new GenerateReportResult(Optional.empty(), Optional.of(runOneTimeReportGeneration(request)));
        } catch (InterruptedException e) {
            render.cancel(true);
            Thread.currentThread().interrupt();
            throw new RenderException("Interrupted while rendering report <" + request.report().id() + ">", e);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof RenderException renderException) {
                throw renderException;
            }
            if (e.getCause() instanceof RuntimeException runtimeException) {
                throw runtimeException;
            }
            throw new RenderException("Unable to render report <" + request.report().id() + ">", e.getCause());
        }
    }

    /**
     * Makes a one-time trigger of the report job for the request, due now.
     */
    public JobTriggerDto runOneTimeReportGeneration(RenderReportRequest request) {
        final JobDefinitionDto jobDefinition = jobDefinitionService.findOrCreate(ReportJob.DEFINITION_INSTANCE);
        return jobTriggerService.create(JobTriggerDto.builder()
                .jobDefinitionType(ReportJob.TYPE_NAME)
                .jobDefinitionId(Objects.requireNonNull(jobDefinition.id(), "Job definition ID cannot be null"))
                .data(ReportJob.Data.create(request))
                .schedule(OnceJobSchedule.create())
                .build());
    }
}

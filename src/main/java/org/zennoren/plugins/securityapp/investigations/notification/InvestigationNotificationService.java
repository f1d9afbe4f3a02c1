/*
 * Sends plain-text assignment mails for an investigation. sendEmail reads the cluster setting and
 * first resolves the assignee id as a user. When no user has that id, it resolves the id as a team
 * whose members become the recipients. It then builds one message per address on the injected mail
 * session and sends it. Each failed send is logged and skipped, so one bad address does not stop
 * the rest.
 */
package org.zennoren.plugins.securityapp.investigations.notification;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.graylog2.plugin.cluster.ClusterConfigService;
import org.graylog2.plugin.database.users.User;
import org.graylog2.shared.users.UserService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zennoren.plugins.security.teams.TeamsService;
import org.zennoren.plugins.securityapp.investigations.model.Investigation;
import org.zennoren.plugins.securityapp.investigations.model.InvestigationsConfig;

import static org.graylog2.shared.utilities.StringUtils.f;

/**
 * Mails the assignee of an investigation, a user or each member of a team, when assignment notifications are on.
 */
public class InvestigationNotificationService {
    private static final Logger LOG = LoggerFactory.getLogger(InvestigationNotificationService.class);

    private final ClusterConfigService clusterConfigService;
    private final UserService userService;
    private final TeamsService teamsService;
    /**
     * Mail session shared by every message; Transport.send takes its transport settings from the
     * message's session.
     */
    private final Session session;
    /**
     * Sender address, injected by name and used unchanged as the From of every message.
     */
    private final String fromEmail;

    @Inject
    public InvestigationNotificationService(ClusterConfigService clusterConfigService, UserService userService,
                                            TeamsService teamsService,
                                            Session session,
                                            @Named("transport_email_from_email") String fromEmail) {
        this.clusterConfigService = clusterConfigService;
        this.userService = userService;
        this.teamsService = teamsService;
        this.session = session;
        this.fromEmail = fromEmail;
    }

    public void sendEmail(Investigation investigation) {
        // Falls back to the default, which has notifications off, when no setting is stored.
        final InvestigationsConfig config = clusterConfigService.getOrDefault(InvestigationsConfig.class, InvestigationsConfig.getDefault());
        // Nothing is sent when mails are off or the investigation has no assignee.
        if (!config.enableAssignmentNotifications() || investigation.assignedTo() == null) {
            return;
        }
        final List<String> recipients = new ArrayList<>();
        // The assignee id is tried as a user first, and a team is looked up only when no user has
        // that id.
        final User user = userService.loadById(investigation.assignedTo());
        if (user != null) {
            recipients.add(user.getEmail());
        } else {
            // An unknown team id yields no recipients, and member ids that load no user are
            // dropped.
            teamsService.get(investigation.assignedTo()).ifPresent(team -> team.users().stream()
                    .map(userService::loadById).filter(Objects::nonNull).forEach(member -> recipients.add(member.getEmail())));
        }
        // Users without an email address give null entries, which are filtered out here. For
        // example, a team of three with one address missing gets two mails. Repeated addresses are
        // not merged.
        for (String recipient : recipients.stream().filter(Objects::nonNull).toList()) {
            try {
                // Each recipient gets a separate message, so no one sees the other addresses.
                final MimeMessage message = new MimeMessage(session);
                message.setFrom(new InternetAddress(fromEmail));
                message.setRecipient(Message.RecipientType.TO, new InternetAddress(recipient));
                message.setSubject(f("Investigation assigned: %s", investigation.name()));
                message.setText(f("The investigation \"%s\" (%s) has been assigned to you.", investigation.name(), investigation.id()));
                Transport.send(message);
            } catch (MessagingException e) {
                // InternetAddress parse errors are MessagingExceptions too, so a malformed address
                // lands here as well. It is logged, and the loop moves on to the next recipient.
                LOG.warn("Unable to mail <{}> about investigation <{}>", recipient, investigation.id(), e);
            }
        }
    }
}

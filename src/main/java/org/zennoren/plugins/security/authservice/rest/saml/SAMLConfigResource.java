/*
 * Serves REST endpoints under /saml/config that help set up a SAML backend, and the class-level
 * annotation requires an authenticated caller for all of them. The endpoints generate a fresh
 * self-signed service-provider key and certificate and fetch identity-provider metadata from a
 * URL. They also publish the built-in attribute name sets of SAMLAuthnResponseHandler and describe
 * the certificates of a stored SAML backend or of one submitted certificate. Failures become 400,
 * 404 or 500 responses.
 */
package org.zennoren.plugins.security.authservice.rest.saml;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import jakarta.inject.Inject;
import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.zennoren.plugins.security.authservice.backend.saml.SAMLAuthServiceBackendConfig;
import org.zennoren.plugins.security.authservice.backend.saml.SAMLAuthnResponseHandler;
import org.zennoren.plugins.security.authservice.backend.saml.SAMLCertInfo;
import org.zennoren.plugins.security.authservice.backend.saml.SAMLCredential;
import org.zennoren.plugins.security.authservice.backend.saml.SAMLCredentialUtils;
import org.zennoren.plugins.security.authservice.backend.saml.SAMLIdpMetadata;
import org.zennoren.plugins.security.authservice.backend.saml.SAMLMetadataReceiver;
import org.zennoren.security.authservice.AuthServiceBackendConfig;
import org.zennoren.security.authservice.AuthServiceBackendDTO;
import org.zennoren.security.authservice.DBAuthServiceBackendService;
import org.zennoren.security.certutil.CertRequest;
import org.zennoren.security.certutil.CertificateGenerator;
import org.zennoren.security.certutil.KeyPair;
import org.graylog2.audit.jersey.NoAuditEvent;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.resources.RestResource;
import org.graylog2.shared.utilities.StringUtils;

import static org.graylog2.shared.utilities.StringUtils.f;

@Path("/saml/config")
@Api(value = "SAML/Config", description = "SAML configuration data")
@RequiresAuthentication
public class SAMLConfigResource extends RestResource implements PluginRestResource {
    private final SAMLMetadataReceiver metadataReceiver;
    private final DBAuthServiceBackendService dbService;

    @Inject
    public SAMLConfigResource(final SAMLMetadataReceiver metadataReceiver, final DBAuthServiceBackendService dbService) {
        this.metadataReceiver = metadataReceiver;
        this.dbService = dbService;
    }

    @GET
    @Path("sp/credentials")
    @ApiOperation(value = "Generate SP credentials")
    @Produces(MediaType.APPLICATION_JSON)
    public SPCredentialResponse generateSpCredentials() {
        try {
            final KeyPair keyPair = CertificateGenerator.generate(
                CertRequest.selfSigned(f("SAML SP Certificate %s", UUID.randomUUID().toString()))
                        .validity(Duration.ofDays(3560)) // ~10 years
            );

            return new SPCredentialResponse(
                    SAMLCredentialUtils.encodeAsPkcs8Pem(keyPair.privateKey()),
                    SAMLCredentialUtils.encodeAsPkcs8Pem(keyPair.certificate())
            );
        } catch (Exception e) {
            throw new InternalServerErrorException(f("Couldn't generate SP credentials: %s", e.getMessage()), e);
        }
    }

    /**
     * JSON shape returned by generateSpCredentials; both fields hold PEM text produced by
     * SAMLCredentialUtils.encodeAsPkcs8Pem.
     */
    public record SPCredentialResponse(
            @JsonProperty("private_key") String privateKey,
            @JsonProperty("certificate") String certificate
    ) {
    }

    /**
     * The compact constructor rejects a blank URL when the record is built, before
     * fetchIdpMetadata is ever called.
     */
    public record MetadataRequest(@JsonProperty("url") String url) {
        public MetadataRequest {
            StringUtils.requireNonBlank(url);
        }
    }

    @POST
    @Path("idp/metadata")
    @ApiOperation(value = "Retrieve IdP metadata URL")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @RequiresPermissions("authservicebackend:create")
    @NoAuditEvent("Only fetching metadata, no changes to the system")
    public SAMLIdpMetadata getIdpMetadata(@ApiParam(name = "JSON body", required = true)
                                          @NotNull MetadataRequest request) {
        try {
            return metadataReceiver.fetchIdpMetadata(request.url());
        } catch (IllegalArgumentException e) {
            throw new BadRequestException(e.getMessage());
        }
    }

    public record DefaultAttributeMapping(
            @JsonProperty("user_name") Set<String> username,
            @JsonProperty("email") Set<String> email,
            @JsonProperty("first_name") Set<String> firstName,
            @JsonProperty("last_name") Set<String> lastName,
            @JsonProperty("full_name") Set<String> fullName,
            @JsonProperty("groups") Set<String> groups
    ) {
    }

    @GET
    @Path("idp/default-attribute-mapping")
    @ApiOperation(value = "Retrieve the IdP default attribute mapping")
    @Produces(MediaType.APPLICATION_JSON)
    public DefaultAttributeMapping getIdpDefaultAttributeMapping() {
        return new DefaultAttributeMapping(
                SAMLAuthnResponseHandler.USER_NAME_ATTRIBUTE_NAMES,
                SAMLAuthnResponseHandler.EMAIL_ATTRIBUTE_NAMES,
                SAMLAuthnResponseHandler.FIRST_NAME_ATTRIBUTE_NAMES,
                SAMLAuthnResponseHandler.LAST_NAME_ATTRIBUTE_NAMES,
                SAMLAuthnResponseHandler.FULL_NAME_ATTRIBUTE,
                SAMLAuthnResponseHandler.GROUP_ATTRIBUTE_NAMES
        );
    }
    
    /**
     * Certificate info keyed for the IdP certificates and for the SP credential certificates of
     * one backend.
     */
    public record BackendDetails(
            @JsonProperty("id") String backendId,
            @JsonProperty("idp_certs") Map<String, SAMLCertInfo> idpCerts,
            @JsonProperty("sp_certs") Map<String, SAMLCertInfo> spCerts
    ) {
    }

    @GET
    @Path("details/{backendId}")
    @ApiOperation(value = "Retrieve backend details")
    @Produces(MediaType.APPLICATION_JSON)
    public BackendDetails getBackendDetails(@ApiParam(name = "backendId", required = true)
                                            @PathParam("backendId") String backendId) {
        checkPermission("authservicebackend:read", backendId);
        
        final AuthServiceBackendDTO backend = dbService.get(backendId)
                .orElseThrow(() -> new NotFoundException(f("No such backend with ID %s", backendId)));

        final AuthServiceBackendConfig config = backend.config();
        
        if (config instanceof SAMLAuthServiceBackendConfig samlConfig) {
            try {
                final Map<String, SAMLCertInfo> idpCerts = SAMLCredentialUtils.getCertInfo(samlConfig.idpCertificates());
                // Only the certificate half of each SP credential is passed on, so private keys
                // never enter the response.
                final Map<String, SAMLCertInfo> spCerts = SAMLCredentialUtils.getCertInfo(
                        samlConfig.spCredentials().stream().map(SAMLCredential::certificate).toList()
                );

                return new BackendDetails(backendId, idpCerts, spCerts);
            } catch (Exception e) {
                throw new InternalServerErrorException(f("Couldn't create backend details: %s", e.getMessage()), e);
            }
        }
        
        throw new BadRequestException("Invalid SAML backend configuration");
    }

    public record CertInfoRequest(@JsonProperty("certificate") @NotBlank String certificate) {
        public CertInfoRequest {
            StringUtils.requireNonBlank(certificate);
        }
    }

    @POST
    @Path("certinfo")
    @ApiOperation(value = "Retrieve certificate info")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @NoAuditEvent("Only fetching certificate metadata, no changes to the system")
    public SAMLCertInfo getCertificateInfo(@ApiParam(name = "JSON Body", required = true)
                                           @Valid CertInfoRequest request) {
        try {
            return SAMLCredentialUtils.getCertInfo(List.of(request.certificate())).values().stream()
                    .findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("No certificate information found"));
        } catch (Exception e) {
            throw new InternalServerErrorException(f("Couldn't get certificate information: %s", e.getMessage()), e);
        }
    }
}

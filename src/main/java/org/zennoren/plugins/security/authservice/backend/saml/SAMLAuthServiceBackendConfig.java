/*
 * Holds one SAML backend's settings as a record mapped to and from JSON. The compact constructor
 * replaces a missing credential list, request age, refresh mode or set of groups or attribute
 * names with a default, so those fields are never null once built; the IdP metadata URL may still
 * be null. idpCertificates reads the certificates from the nested IdP metadata, and
 * withIdpMetadata answers a copy that differs only in that metadata.
 */
package org.zennoren.plugins.security.authservice.backend.saml;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Duration;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.zennoren.security.authservice.AuthServiceBackendConfig;

/**
 * A SAML backend's settings: this service provider's identity and credentials, the IdP as its metadata describes
 * it, the groups allowed to sign in, and extra attribute names to read the user from.
 */
public record SAMLAuthServiceBackendConfig(@JsonProperty("type") String type,
                                           @JsonProperty("sp_entity_id") String spEntityId,
                                           @JsonProperty("sp_base_url") String spBaseUrl,
                                           @JsonProperty("sp_credentials") List<SAMLCredential> spCredentials,
                                           @JsonProperty("sp_max_authn_request_age") Duration spMaxAuthnRequestAge,
                                           @JsonProperty("idp_metadata_url") @Nullable String idpMetadataUrl,
                                           @JsonProperty("idp_metadata_refresh") MetadataRefresh idpMetadataRefresh,
                                           @JsonProperty("idp_metadata") SAMLIdpMetadata idpMetadata,
                                           @JsonProperty("allowed_groups") Set<String> allowedGroups,
                                           @JsonProperty("email_attribute_names") Set<String> emailAttributeNames,
                                           @JsonProperty("user_name_attribute_names") Set<String> userNameAttributeNames,
                                           @JsonProperty("first_name_attribute_names") Set<String> firstNameAttributeNames,
                                           @JsonProperty("last_name_attribute_names") Set<String> lastNameAttributeNames,
                                           @JsonProperty("full_name_attribute_names") Set<String> fullNameAttributeNames,
                                           @JsonProperty("group_attribute_names") Set<String> groupAttributeNames)
        implements AuthServiceBackendConfig {
    public static final String TYPE_NAME = "saml";

    // When no refresh mode is given, the constructor picks DISABLED.
    public enum MetadataRefresh {
        DISABLED, ON_LOGIN
    }

    // Runs on every construction: JSON reads, direct calls and withIdpMetadata. A null list or set
    // becomes an empty immutable one (List.of, Set.of), so a config read without "allowed_groups"
    // has an empty set rather than null; a collection that is given is kept as passed.
    public SAMLAuthServiceBackendConfig {
        spCredentials = spCredentials == null ? List.of() : spCredentials;
        // A missing request age becomes five minutes (PT5M).
        spMaxAuthnRequestAge = spMaxAuthnRequestAge == null ? Duration.ofMinutes(5) : spMaxAuthnRequestAge;
        idpMetadataRefresh = idpMetadataRefresh == null ? MetadataRefresh.DISABLED : idpMetadataRefresh;
        allowedGroups = allowedGroups == null ? Set.of() : allowedGroups;
        emailAttributeNames = emailAttributeNames == null ? Set.of() : emailAttributeNames;
        userNameAttributeNames = userNameAttributeNames == null ? Set.of() : userNameAttributeNames;
        firstNameAttributeNames = firstNameAttributeNames == null ? Set.of() : firstNameAttributeNames;
        lastNameAttributeNames = lastNameAttributeNames == null ? Set.of() : lastNameAttributeNames;
        fullNameAttributeNames = fullNameAttributeNames == null ? Set.of() : fullNameAttributeNames;
        groupAttributeNames = groupAttributeNames == null ? Set.of() : groupAttributeNames;
    }

    // idpMetadata gets no default in the constructor, so this call needs metadata to be set.
    public List<String> idpCertificates() {
        return idpMetadata.certificates();
    }

    // Records cannot change, so this builds a new one and leaves the receiver as it was. The copy
    // runs through the compact constructor again, but its fields are already non-null, so none of
    // them change.
    public SAMLAuthServiceBackendConfig withIdpMetadata(SAMLIdpMetadata metadata) {
        return new SAMLAuthServiceBackendConfig(type, spEntityId, spBaseUrl, spCredentials, spMaxAuthnRequestAge, idpMetadataUrl,
                idpMetadataRefresh, metadata, allowedGroups, emailAttributeNames, userNameAttributeNames, firstNameAttributeNames,
                lastNameAttributeNames, fullNameAttributeNames, groupAttributeNames);
    }
}

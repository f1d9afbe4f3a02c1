// Host stand-in: an authentication service backend's answer to a sign-in: the provisioned user and what the new
// session is to hold.
package org.zennoren.security.authservice;

import java.util.Map;

public record AuthenticationDetails(UserDetails userDetails, Map<String, Object> sessionAttributes) {
}

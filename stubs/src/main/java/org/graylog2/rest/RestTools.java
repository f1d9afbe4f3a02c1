// Host stand-in: REST helpers; answers an exported table as a file download in the asked format.
package org.graylog2.rest;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.net.UnknownHostException;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.glassfish.grizzly.http.server.Request;
import org.graylog2.utilities.IpSubnet;
import org.zennoren.plugins.views.search.searchtypes.export.ExportTabularResultResponse;

public final class RestTools {
    private RestTools() {
    }

    /** CSV for text/csv; any other type gets the table as an entity for that type's writer. */
    public static Response.ResponseBuilder respondWithFile(String filename, ExportTabularResultResponse result, MediaType mediaType) {
        final Object entity = "text/csv".equals(mediaType.getType() + "/" + mediaType.getSubtype())
                ? Stream.concat(Stream.of(result.header().stream().map(Object.class::cast).toList()), result.dataRows().stream().map(ExportTabularResultResponse.DataRow::row))
                        .map(RestTools::csvLine).collect(Collectors.joining("\n", "", "\n"))
                : result;
        return Response.ok(entity, mediaType).header("Content-Disposition", "attachment; filename=" + filename);
    }

    /** The client's address: the X-Forwarded-For one when the request comes through a trusted proxy. */
    public static String getRemoteAddrFromRequest(Request request, Set<IpSubnet> trustedProxies) {
        final String remoteAddr = request.getRemoteAddr();
        final String forwardedFor = request.getHeader("X-Forwarded-For");
        if (forwardedFor != null && trustedProxies.stream().anyMatch(subnet -> contains(subnet, remoteAddr))) {
            return forwardedFor.split(",")[0].trim();
        }
        return remoteAddr;
    }

    private static boolean contains(IpSubnet subnet, String address) {
        try {
            return subnet.contains(address);
        } catch (UnknownHostException e) {
            return false;
        }
    }

    private static String csvLine(List<Object> values) {
        return values.stream().map(value -> "\"" + Objects.toString(value, "").replace("\"", "\"\"") + "\"")
                .collect(Collectors.joining(","));
    }
}

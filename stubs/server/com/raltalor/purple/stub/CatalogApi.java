/*
 * Stand-in for the catalog API: answers POST /graphql with graphql-java over the schema in
 * stubs/server/catalog/schema.graphqls and the data in stubs/server/catalog/catalog.json. Filters, sort, limit and
 * after-cursor paging are done here on the data; relative content URLs are answered as absolute ones on this server.
 * An issue is answered locked only until a receipt of its product is kept (Receipts).
 */
package com.raltalor.purple.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import graphql.ExecutionInput;
import graphql.GraphQL;
import graphql.schema.DataFetcher;
import graphql.schema.DataFetchingEnvironment;
import graphql.schema.idl.RuntimeWiring;
import graphql.schema.idl.SchemaGenerator;
import graphql.schema.idl.SchemaParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

final class CatalogApi implements HttpHandler {

    static final Path DIR = Paths.get(System.getProperty("stub.catalog", "stubs/server/catalog"));

    private static final int DEFAULT_LIMIT = 20;

    private final Gson gson = new Gson();
    private final Map<String, Object> data;
    private final GraphQL graphQL;
    private final Receipts receipts;

    CatalogApi() throws IOException {
        data = gson.fromJson(Files.readString(DIR.resolve("catalog.json")), new TypeToken<Map<String, Object>>() {}.getType());
        receipts = new Receipts(list("products"), (List<Object>) data.get("purchaseOptions"));
        RuntimeWiring wiring = RuntimeWiring.newRuntimeWiring()
                .type("Query", type -> type
                        .dataFetcher("metadata", env -> data.get("metadata"))
                        .dataFetcher("issues", env -> page(list("issues"), env, null))
                        .dataFetcher("publications", env -> page(list("publications"),
                                env, p -> Boolean.TRUE.equals(env.getArgument("includeStandalone")) || !Boolean.TRUE.equals(p.get("standalone")))
                        )
                        .dataFetcher("publicationProducts", env -> page(list("products"), env, null))
                        .dataFetcher("subscriptions", env -> page(list("subscriptions"), env, null))
                        .dataFetcher("categories", env -> page(list("categories"), env,
                                c -> env.getArgument("enabled") == null || env.getArgument("enabled").equals(c.get("enabled"))))
                        .dataFetcher("search", env -> page(list("issues"), env, matches(env)))
                        .dataFetcher("issueLookup", env -> list("issues").stream().filter(i -> {
                            List<String> ids = env.getArgument("ids");
                            return (ids == null || ids.contains(i.get("id")))
                                    && (env.getArgument("alias") == null || env.getArgument("alias").equals(i.get("alias")))
                                    && (env.getArgument("externalId") == null || env.getArgument("externalId").equals(i.get("externalId")));
                        }).collect(Collectors.toList()))
                        .dataFetcher("previews", env -> list("previews").stream()
                                .filter(p -> env.<List<String>>getArgument("ids").contains(p.get("id"))).collect(Collectors.toList()))
                        .dataFetcher("purchaseOptions", env -> receipts.purchaseOptions()))
                .type("Mutation", type -> type.dataFetcher("uploadReceipts", env -> receipts.upload(env.getArgument("receipts"))))
                .type("Issue", type -> type
                        .dataFetcher("locked", env -> Boolean.TRUE.equals(env.<Map<String, Object>>getSource().get("locked"))
                                && !receipts.isKept(env.<Map<String, Object>>getSource().get("productId")))
                        .dataFetcher("publication", env -> publicationOf(env.<Map<String, Object>>getSource().get("publicationId")))
                        .dataFetcher("preview", env -> list("previews").stream()
                                .filter(p -> p.get("issueId").equals(env.<Map<String, Object>>getSource().get("id"))).findFirst().orElse(null)))
                .type("Preview", type -> type.dataFetcher("publication", env -> list("issues").stream()
                        .filter(i -> i.get("id").equals(env.<Map<String, Object>>getSource().get("issueId")))
                        .findFirst().map(i -> publicationOf(i.get("publicationId"))).orElse(null)))
                .type("Publication", type -> type.dataFetcher("issues", env -> page(list("issues"), env,
                        i -> Objects.equals(i.get("publicationId"), env.<Map<String, Object>>getSource().get("id")))))
                .type("Category", type -> type.dataFetcher("issues", env -> page(list("issues"), env,
                        i -> ((List<?>) i.get("categories")).contains(env.<Map<String, Object>>getSource().get("id")))))
                .type("Source", type -> type.dataFetcher("url", env -> {
                    String url = (String) env.<Map<String, Object>>getSource().get("url");
                    return url.startsWith("/") ? "http://" + env.getGraphQlContext().get("host") + url : url;
                }))
                .build();
        String schema = Files.readString(DIR.resolve("schema.graphqls"));
        graphQL = GraphQL.newGraphQL(new SchemaGenerator().makeExecutableSchema(new SchemaParser().parse(schema), wiring)).build();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            StubServer.send(exchange, 405, "text/plain", "POST a GraphQL request".getBytes());
            return;
        }
        Map<String, Object> request = gson.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8),
                new TypeToken<Map<String, Object>>() {}.getType());
        Map<String, Object> variables = (Map<String, Object>) request.get("variables");
        ExecutionInput input = ExecutionInput.newExecutionInput()
                .query((String) request.get("query"))
                .variables(variables == null ? Map.of() : variables)
                .graphQLContext(Map.of("host", exchange.getRequestHeaders().getFirst("Host")))
                .build();
        byte[] body = new GsonBuilder().serializeNulls().disableHtmlEscaping().create()
                .toJson(graphQL.execute(input).toSpecification()).getBytes(StandardCharsets.UTF_8);
        StubServer.send(exchange, 200, "application/json", body);
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> list(String name) {
        return (List<Map<String, Object>>) data.get(name);
    }

    private Map<String, Object> publicationOf(Object id) {
        return list("publications").stream().filter(p -> p.get("id").equals(id)).findFirst()
                .map(p -> Map.of("id", p.get("id"), "name", p.get("name"))).orElse(null);
    }

    /** A page of the items matching the filter argument (each key equal to, or contained in, the item's field). */
    private Map<String, Object> page(List<Map<String, Object>> items, DataFetchingEnvironment env, Predicate<Map<String, Object>> also) {
        Map<String, Object> filter = env.getArgument("filter");
        List<Map<String, Object>> matching = items.stream()
                .filter(item -> also == null || also.test(item))
                .filter(item -> filter == null || filter.entrySet().stream().allMatch(f -> matches(item, f.getKey(), f.getValue())))
                .collect(Collectors.toList());
        Map<String, Object> sort = env.getArgument("sort");
        if (sort != null) {
            Comparator<Map<String, Object>> order = Comparator.comparing(item -> (Comparable<Object>) item.get(sort.get("field")),
                    Comparator.nullsLast(Comparator.naturalOrder()));
            matching.sort("DESC".equals(sort.get("direction")) ? order.reversed() : order);
        }
        int start = 0;
        String after = env.getArgument("after");
        if (after != null) {
            String id = new String(Base64.getDecoder().decode(after), StandardCharsets.UTF_8);
            while (start < matching.size() && !id.equals(cursorId(matching.get(start)))) {
                start++;
            }
            start++;
        }
        Integer offset = env.getArgument("offset");
        start = Math.min(start + (offset == null ? 0 : offset), matching.size());
        Integer limit = env.getArgument("limit");
        int end = Math.min(matching.size(), start + (limit == null || limit < 0 ? DEFAULT_LIMIT : limit));
        List<Map<String, Object>> nodes = matching.subList(start, end);
        Map<String, Object> pageInfo = new LinkedHashMap<>();
        pageInfo.put("endCursor", nodes.isEmpty() ? null : Base64.getEncoder().encodeToString(
                cursorId(nodes.get(nodes.size() - 1)).getBytes(StandardCharsets.UTF_8)));
        pageInfo.put("hasNextPage", end < matching.size());
        return Map.of("nodes", nodes, "pageInfo", pageInfo, "totalCount", matching.size());
    }

    private static String cursorId(Map<String, Object> item) {
        return String.valueOf(item.containsKey("id") ? item.get("id") : item.get("productId"));
    }

    private static boolean matches(Map<String, Object> item, String key, Object wanted) {
        if (key.equals("ids")) {
            return ((List<?>) wanted).contains(item.get("id"));
        }
        Object value = item.get(key);
        return value instanceof List ? ((List<?>) value).contains(wanted) : Objects.equals(value, wanted);
    }

    /** The search phrase in the chosen fields: title and description unless switched off, full text and tags if asked. */
    private static Predicate<Map<String, Object>> matches(DataFetchingEnvironment env) {
        String phrase = env.<String>getArgument("phrase").toLowerCase(Locale.ROOT);
        List<String> fields = new ArrayList<>();
        if (!Boolean.FALSE.equals(env.getArgument("searchTitle"))) {
            fields.add("displayName");
        }
        if (!Boolean.FALSE.equals(env.getArgument("searchDescription"))) {
            fields.add("displayDescription");
        }
        if (Boolean.TRUE.equals(env.getArgument("searchFullText"))) {
            fields.add("fullText");
        }
        if (Boolean.TRUE.equals(env.getArgument("searchTags"))) {
            fields.add("tags");
        }
        return item -> fields.stream().anyMatch(field -> String.valueOf(item.get(field)).toLowerCase(Locale.ROOT).contains(phrase));
    }
}

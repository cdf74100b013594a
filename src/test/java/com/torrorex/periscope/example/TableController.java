/*
 * Serves GET /tables by counting a schema's tables through TableService. Each request runs one SQL
 * query for the monitor to count.
 */
package com.torrorex.periscope.example;

import java.sql.SQLException;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The example's one endpoint.
 */
@RestController
public class TableController {

    private final TableService tableService;

    public TableController(TableService tableService) {
        this.tableService = tableService;
    }

    /**
     * GET /tables?schema=...: the number of tables in the schema.
     */
    @GetMapping("/tables")
    public long tables(@RequestParam(defaultValue = "INFORMATION_SCHEMA") String schema) throws SQLException {
        // A SQLException from the query is not caught here and passes up to Spring MVC.
        return tableService.countTables(schema);
    }
}

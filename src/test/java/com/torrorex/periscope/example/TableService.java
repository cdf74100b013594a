package com.torrorex.periscope.example;

import com.torrorex.periscope.BeanMonitor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.springframework.stereotype.Service;

/**
 * A monitored bean: its calls show on the console's Spring page, its SQL on the SQL page.
 */
@Service
public class TableService implements BeanMonitor {

    private final DataSource dataSource;

    public TableService(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Counts the tables of a schema.
     */
    public long countTables(String schema) throws SQLException {
        // The schema is bound as a parameter, so every schema shares one SQL text and one line on
        // the SQL page.
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = ?")) {
            statement.setString(1, schema);
            try (ResultSet resultSet = statement.executeQuery()) {
                // COUNT(*) always yields one row, so next() is not checked; each call fetches
                // exactly one row.
                resultSet.next();
                return resultSet.getLong(1);
            }
        }
    }
}

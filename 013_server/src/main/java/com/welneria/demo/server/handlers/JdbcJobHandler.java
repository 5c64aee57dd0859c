package com.welneria.demo.server.handlers;

import com.welneria.mock.MockCallable;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Random;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * A batch job on the orders table of the data source that the context holds: it books an order,
 * sums the orders per item and drops all but the newest orders.
 */
public class JdbcJobHandler implements MockCallable
{
    public static final String DATA_SOURCE_NAME = "jdbc/demo";
    public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS demo_order (id IDENTITY PRIMARY KEY, item VARCHAR(40) NOT NULL, quantity INT NOT NULL)";
    private static final String[] ITEMS = { "view1", "view2", "view3", "inventory" };
    private static final int KEPT_ORDERS = 1000;

    private final Context context;
    private final Random random = new Random();

    public JdbcJobHandler(Context context)
    {
        this.context = context;
    }

    public void run() throws NamingException, SQLException
    {
        performJob();
    }

    protected void performJob() throws NamingException, SQLException
    {
        try (Connection connection = getDataSource(context).getConnection())
        {
            try (PreparedStatement statement = connection.prepareStatement("INSERT INTO demo_order (item, quantity) VALUES (?, ?)"))
            {
                statement.setString(1, ITEMS[random.nextInt(ITEMS.length)]);
                statement.setInt(2, 1 + random.nextInt(10));
                statement.executeUpdate();
            }
            try (PreparedStatement statement = connection.prepareStatement("SELECT item, SUM(quantity) FROM demo_order GROUP BY item");
                ResultSet resultSet = statement.executeQuery())
            {
                while (resultSet.next())
                {
                    resultSet.getLong(2);
                }
            }
            try (PreparedStatement statement = connection.prepareStatement("DELETE FROM demo_order WHERE id <= (SELECT MAX(id) FROM demo_order) - ?"))
            {
                statement.setInt(1, KEPT_ORDERS);
                statement.executeUpdate();
            }
        }
    }

    /**
     * The number of orders for the item.
     */
    static int countOrders(Context context, String item)
    {
        try (Connection connection = getDataSource(context).getConnection();
            PreparedStatement statement = connection.prepareStatement("SELECT COUNT(*) FROM demo_order WHERE item = ?"))
        {
            statement.setString(1, item);
            try (ResultSet resultSet = statement.executeQuery())
            {
                resultSet.next();
                return resultSet.getInt(1);
            }
        }
        catch (NamingException | SQLException e)
        {
            throw new IllegalStateException("Order query failed", e);
        }
    }

    private static DataSource getDataSource(Context context) throws NamingException
    {
        return (DataSource) context.lookup(DATA_SOURCE_NAME);
    }
}

package com.welneria.demo.server.handlers;

import com.torrenex.annotation.MethodTransaction;
import com.torrenex.annotation.Part;

import java.sql.SQLException;

import javax.naming.Context;
import javax.naming.NamingException;

public class TorrenexJdbcJobHandler extends JdbcJobHandler
{
    public static final String JDBC_JOB_TRANSACTION = "Demo JDBC job";

    public TorrenexJdbcJobHandler(Context context)
    {
        super(context);
    }

    @Override
    @MethodTransaction(naming = @Part(text = JDBC_JOB_TRANSACTION))
    protected void performJob() throws NamingException, SQLException
    {
        super.performJob();
    }
}

// Stand-in for the repository library's RepositoryException (the real library can't be had here).
package com.datajunction.repository;

public class RepositoryException extends Exception
{
    public RepositoryException(String msg)
    {
        super(msg);
    }
}

// Stand-in for Microsoft Authentication Library (com.microsoft.identity.client:msal), which no served package provides.
package com.microsoft.identity.client;

public interface IAccount {
}

/*
 * Stand-in for Readium (org.readium.r2.*), which the package registry here doesn't serve; it holds
 * only the members the app calls. The app opens local files only, so the HTTP client is never used
 * for a request: it is passed where the retriever and the parser take a client.
 */
package org.readium.r2.shared.util.http

interface HttpClient

class DefaultHttpClient : HttpClient

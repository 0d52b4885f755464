/*
 * Serializable holder of a payment proxy domain and version, a front URL and a closable flag, from
 * which the regist and verify endpoint URLs are built. Instances come from Builder. Its build
 * method fills a missing proxy domain from app metadata, or from a dev or production default,
 * before creating the object.
 */
package net.zalvovan.m.billing.raven.pay;

import android.content.Context;
import android.text.TextUtils;

import java.io.Serializable;

import net.zalvovan.m.billing.raven.helper.Utility;

public	class PayEnvironment implements Serializable
{
	static final long serialVersionUID = 800119L;

	private String proxyDomain;
	private String frontUrl;
	private int proxyVersion;
	private boolean isClosable;

	public PayEnvironment(String proxyDomain, int proxyVersion, String frontUrl, boolean isClosable)
	{
		this.proxyDomain = proxyDomain;
		this.frontUrl = frontUrl;
		this.proxyVersion = proxyVersion;
		this.isClosable = isClosable;
	}

	public String getProxyDomain()
	{
		return proxyDomain;
	}

	public String getProxyRegistUrl()
	{
		// For domain D and version 2 this gives D/v2/regist; the domain is joined exactly as
		// stored.
		return proxyDomain + "/v" + proxyVersion + "/regist";
	}

	public String getProxyVerifyUrl()
	{
		return proxyDomain + "/v" + proxyVersion + "/verify";
	}

	public String getFrontUrl()
	{
		return frontUrl;
	}

	public boolean isClosable()
	{
		return isClosable;
	}

	public static class Builder
	{
		/**
		 * Builder defaults: empty domain (resolved in build), null front URL, version 1, not
		 * closable.
		 */
		private String DEFAULT_PROXY_DOMAIN = "";
		private String DEFAULT_FRONT_URL = null;
		private int DEFAULT_PROXY_VERSION = 1;
		private boolean DEFAULT_IS_CLOSABLE = false;

		public PayEnvironment build(Context context)
		{
			// The resolved domain is written back into the builder, so later builds reuse it;
			// setting the domain to null or "" sends it through this lookup again.
			if (TextUtils.isEmpty(DEFAULT_PROXY_DOMAIN))
			{
				String defaultUrl = Utility.getMetaData(context, "net.zalvovan.m.billing.raven.proxy.host");
				if (!TextUtils.isEmpty(defaultUrl))
				{
					DEFAULT_PROXY_DOMAIN = defaultUrl;
				}
				else
				{
					if (Utility.isDevZone())
					{
						DEFAULT_PROXY_DOMAIN = "https://dev-billing-gateway.example";
					}
					else
					{
						DEFAULT_PROXY_DOMAIN = "https://billing-gateway.example";
					}
				}
			}
			
			return new PayEnvironment(DEFAULT_PROXY_DOMAIN, DEFAULT_PROXY_VERSION, DEFAULT_FRONT_URL, DEFAULT_IS_CLOSABLE);
		}

		public Builder setProxyDomain(String proxyDomain)
		{
			DEFAULT_PROXY_DOMAIN = proxyDomain;
			return this;
		}

		public Builder setProxyVersion(int proxyVersion)
		{
			DEFAULT_PROXY_VERSION = proxyVersion;
			return this;
		}

		public Builder setFrontUrl(String frontUrl)
		{
			DEFAULT_FRONT_URL = frontUrl;
			return this;
		}

		public Builder setClosable(boolean closable)
		{
			DEFAULT_IS_CLOSABLE = closable;
			return this;
		}
		
		/// @cond HIDDEN_SYMBOLS
		public Builder setVersion(int version)
		{
			DEFAULT_PROXY_VERSION = version;
			return this;
		}
		/// @endcond
	}
}

/*
 * Holds the region, endpoint override, endpoint provider and override configuration a service
 * client was built with, as a value assembled through a fluent builder. Callers get a builder from
 * builder(), set fields in any order, then call build(), which hands the builder to the private
 * constructor and on to the parent class. Every setter narrows the parent's return type to this
 * class's builder, so chained calls stay typed for this service.
 */
package software.amazon.awssdk.services.route53;

import java.net.URI;

import software.amazon.awssdk.annotations.SdkPublicApi;
import software.amazon.awssdk.awscore.AwsServiceClientConfiguration;
import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.endpoints.EndpointProvider;
import software.amazon.awssdk.regions.Region;

@SdkPublicApi
public final class Route53ServiceClientConfiguration extends AwsServiceClientConfiguration {
    /**
     * Private, so the only path to an instance shown here is through BuilderImpl.build().
     */
    private Route53ServiceClientConfiguration(Route53ServiceClientConfiguration.Builder builder) {
        super(builder);
    }

    public static Route53ServiceClientConfiguration.Builder builder() {
        return new Route53ServiceClientConfiguration.BuilderImpl();
    }

    public interface Builder extends AwsServiceClientConfiguration.Builder {
        @Override
        Route53ServiceClientConfiguration build();

        @Override
        Route53ServiceClientConfiguration.Builder region(Region region);

        @Override
        Route53ServiceClientConfiguration.Builder endpointOverride(URI endpointOverride);

        @Override
        Route53ServiceClientConfiguration.Builder overrideConfiguration(ClientOverrideConfiguration overrideConfiguration);

        @Override
        Route53ServiceClientConfiguration.Builder endpointProvider(
            EndpointProvider endpointProvider);
    }

    private static final class BuilderImpl extends AwsServiceClientConfiguration.BuilderImpl
        implements Route53ServiceClientConfiguration.Builder {
        private BuilderImpl() {
        }

        /**
         * Starts a builder from an existing configuration by way of the parent builder's
         * constructor.
         */
        private BuilderImpl(Route53ServiceClientConfiguration serviceClientConfiguration) {
            super(serviceClientConfiguration);
        }

        @Override
        public Route53ServiceClientConfiguration.Builder region(Region region) {
            // The fields are inherited from the parent builder; each setter stores the value as
            // given, null included, and returns this for chaining.
            this.region = region;
            return this;
        }

        @Override
        public Route53ServiceClientConfiguration.Builder overrideConfiguration(
                ClientOverrideConfiguration overrideConfiguration) {
            this.overrideConfiguration = overrideConfiguration;
            return this;
        }

        @Override
        public Route53ServiceClientConfiguration.Builder endpointOverride(URI endpointOverride) {
            this.endpointOverride = endpointOverride;
            return this;
        }

        @Override
        public Route53ServiceClientConfiguration.Builder endpointProvider(
                EndpointProvider endpointProvider) {
            this.endpointProvider = endpointProvider;
            return this;
        }

        @Override
        public Route53ServiceClientConfiguration build() {
            // Each call creates a new configuration from the builder's current fields, so one
            // builder can produce several configurations.
            return new Route53ServiceClientConfiguration(this);
        }
    }
}

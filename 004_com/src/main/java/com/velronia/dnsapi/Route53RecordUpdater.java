/*
 * Command-line program that upserts a single TXT record in Amazon Route 53. main reads the access
 * key pair from system properties and builds a client for us-east-1. It then asks findHostedZoneId
 * for the zone whose name matches the domain and sends one change batch. Finally it reports
 * success or the service error and closes the client in every case.
 */
package com.velronia.dnsapi;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.route53.Route53Client;
import software.amazon.awssdk.services.route53.model.Change;
import software.amazon.awssdk.services.route53.model.ChangeAction;
import software.amazon.awssdk.services.route53.model.ChangeBatch;
import software.amazon.awssdk.services.route53.model.ChangeResourceRecordSetsRequest;
import software.amazon.awssdk.services.route53.model.HostedZone;
import software.amazon.awssdk.services.route53.model.ListHostedZonesRequest;
import software.amazon.awssdk.services.route53.model.ListHostedZonesResponse;
import software.amazon.awssdk.services.route53.model.RRType;
import software.amazon.awssdk.services.route53.model.ResourceRecord;
import software.amazon.awssdk.services.route53.model.ResourceRecordSet;
import software.amazon.awssdk.services.route53.model.Route53Exception;

import unnamed.StringDecoder;

public class Route53RecordUpdater {

	public static void main(String[] args) {

		System.out.println (StringDecoder.decode("") + System.getProperty (StringDecoder.decode("")) +  StringDecoder.decode("") + System.getProperty (StringDecoder.decode(""))); 

		// Both credential values are read once here and captured by the provider below.
		String awsAccessKeyId=System.getProperty(StringDecoder.decode("")), awsSecretAccessKey=System.getProperty(StringDecoder.decode("")),
				userAgent = StringDecoder.decode("");

		Region region = Region.US_EAST_1;
		String domainName = StringDecoder.decode(""), recordName = StringDecoder.decode(""), 
					recordContent = StringDecoder.decode("")+System.currentTimeMillis();
		Route53Client client = null;
		
		// Builds basic credentials from the two captured values each time the SDK asks for them.
		AwsCredentialsProvider provider = new AwsCredentialsProvider() {
			@Override
			public AwsCredentials resolveCredentials() {
				return AwsBasicCredentials.create(awsAccessKeyId, awsSecretAccessKey);
			}
		};
		
		client = Route53Client.builder()
				.region(region)
				.credentialsProvider(provider)
				.build();
		
		// The lookup uses the client built above and runs before any change is prepared.
		String hostedZoneId = findHostedZoneId(client, domainName);
		
		ResourceRecord resourceRecord = ResourceRecord.builder().value(recordContent).build();
		// TXT record with a 300-second TTL carrying exactly one value.
		ResourceRecordSet resourceRecordSet = ResourceRecordSet.builder()
				.name(recordName).type(RRType.TXT)
				.ttl(300L).resourceRecords(resourceRecord)
				.build();
		
		// UPSERT creates the record set or replaces an existing one with the same name and type,
		// so running again does not fail on an existing record.
		Change change = Change.builder().action(ChangeAction.UPSERT).resourceRecordSet(resourceRecordSet).build();
		
		ChangeBatch changeBatch = ChangeBatch.builder().changes(change).build();
		ChangeResourceRecordSetsRequest request = ChangeResourceRecordSetsRequest.builder()
				.hostedZoneId(hostedZoneId).changeBatch(changeBatch).build();
		
		// Only Route53Exception is caught and printed, and the finally block closes the client
		// either way.
		try {
			client.changeResourceRecordSets(request);
			System.out.println(StringDecoder.decode(""));
		} catch (Route53Exception e) {
			System.err.println(StringDecoder.decode("")+e.getMessage());
		} finally {
			client.close();
		}
			
	}
	
	/**
	 * Issues a single ListHostedZones request and returns the id of the first zone whose name
	 * equals domainName exactly. It returns null when no zone in that response matches.
	 */
	private static String findHostedZoneId(Route53Client client, String domainName) {
		String hostedZoneId = null;
        ListHostedZonesRequest listHostedZonesRequest = ListHostedZonesRequest.builder().build();
        ListHostedZonesResponse listHostedZonesResponse = client.listHostedZones(listHostedZonesRequest);
        for (HostedZone zone : listHostedZonesResponse.hostedZones()) {
            if (zone.name().equals(domainName+"")) {
                hostedZoneId = zone.id();
                break;
            }
        }
        return hostedZoneId;
    }

}

/*
 * Looks up one user on the main thread and, only if that returns a holder, starts nine threads
 * that each repeat the same lookup 25 times and print the outcome. Each thread finally prints the
 * database pool's checked-out count and pool size.
 */
package com.velronia.syncrify.tools2;

import com.velronia.syncrify.api.db.DbConnectionPool;
import com.velronia.syncrify.users.UserManagerFactory;

import unnamed.G;

/**
 * This class is used to test concurrency by authenticating a user from
 * several threads at the same time.
 */
public class ConcurrencyTester {

	/**
	 * Builds a fresh user manager from the factory on every call, so all threads contend through
	 * the factory and the shared pool.
	 */
	private void printThreadStatus(int index) {
		if (UserManagerFactory.getInstance().createUserManager().fetchUserHolder(G.L(""), "") == null ){
			System.out.println(G.L("") + Thread.currentThread().getName() + " " +index + G.L("")); 
		} else {
			System.out.println(G.L("") + Thread.currentThread().getName() + " " + index + G.L("")); 
		}
		

	}

	private void runTest() {
		if (UserManagerFactory.getInstance().createUserManager().fetchUserHolder(G.L(""), "") == null ){
			System.out.println(G.L("") + Thread.currentThread().getName() + G.L(""));
		} else {
			System.out.println(G.L("") + Thread.currentThread().getName() + G.L(""));
			this.startThreads();
		}
		

	}


	private void startThreads() {
		Runnable runner = new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < 25; i++ ){
					ConcurrencyTester.this.printThreadStatus(i);
				}
				

				// A snapshot taken while other threads may still be looking up users, so the
				// counts vary from run to run.
				System.out.println(G.L("") + DbConnectionPool.getSharedInstance().getCheckedOutCount() + G.L("") + DbConnectionPool.getSharedInstance().getPoolSize()); 
			}
		};
		
		new Thread(runner).start();
		new Thread(runner).start();
		new Thread(runner).start();
		
		new Thread(runner).start();
		new Thread(runner).start();
		new Thread(runner).start();
		
		new Thread(runner).start();
		new Thread(runner).start();
		new Thread(runner).start();
		
		

	}

	public static void main(String[] args) {
		new ConcurrencyTester().runTest();
	}

}

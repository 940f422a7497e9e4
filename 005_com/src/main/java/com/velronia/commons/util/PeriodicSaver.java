package com.velronia.commons.util;

class PeriodicSaver implements Runnable{
        final PersistentCounter me;
        PeriodicSaver(PersistentCounter s){
                this.me = s;
        }
        public void run(){
                try{
                       while (true) {
                               Thread.sleep(me.saveIntervalMs);
                               me.save();
                        }
                 } catch (InterruptedException interrupter){
                 }
        }
}

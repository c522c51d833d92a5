/*
 * Runs the Goertzel recurrence over Z true acceleration once for each frequency bin k from 1 to
 * N/2-1, and collects each bin's real part in one shared static list that is cleared and returned
 * on every call.
 */
package ru.lordera.math;

import java.util.ArrayList;
import java.util.LinkedList;

import ru.lordera.database.SensorsData;

public class Gertsel {
    static double v[];
    static ArrayList<Double> sort=new ArrayList<Double>();

    public static ArrayList<Double> calc(LinkedList<SensorsData> td){
        double SR;
        sort.clear();
        int N= td.size();	//number of points
        //входной сигнал
        double s[]=new double[N];
        SensorsData[] sdarray = new SensorsData[N];
        td.toArray(sdarray);
        for(int q=0;q<N;q++) s[q]=sdarray[q].getTrueAccelZ();

        v=new double[N];            //рекурсивн величина
        for(int i=0;i<N;i++)v[i]=0;
        // With N = 8 this yields bins 1 to 3; with fewer than four samples it returns an empty
        // list.
        for(int k=1;k<N/2;k++){
            double a=2*Math.cos(2*Math.PI*k/N);
            double wr=Math.cos(2*Math.PI*k/N);
            double wi=Math.sin(2*Math.PI*k/N);
            v[0]=s[0];v[1]=s[1]+v[0]*a;
            //рекуррентное дополнение
            for(int i=2;i<N;i++)v[i]=s[i]+v[i-1]*a-v[i-2];
            SR=v[N-1]*wr-v[N-2]; //действ часть
            double d=v[N-1]*wi; //мним часть
            sort.add(SR);
        }
        return sort;
    }
}

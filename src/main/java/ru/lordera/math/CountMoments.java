/*
 * Turns a window of sensor samples into distribution statistics for each of X, Y and Z true
 * acceleration. The constructor splits the samples by axis, runs countMoments on each axis, and
 * keeps four results per axis in arrays that the getters return as they are.
 */
package ru.lordera.math;

import java.util.ArrayList;
import java.util.LinkedList;

import ru.lordera.database.SensorsData;

public class CountMoments {
    private double[] m1= new double[3];	//матожидание 	x - 0,y - 1, z - 2
    private double[] m2= new double[3];	//среднеквадратичное отклонение
    private double[] as= new double[3];	//ассиметрия
    private double[] ex= new double[3];	//эксцесс

    public CountMoments(LinkedList<SensorsData> td){
        SensorsData[] td_arr = new SensorsData[td.size()];
        td.toArray(td_arr);

        double Xi[] = new double[td_arr.length];
        double Yi[] = new double[td_arr.length];
        double Zi[] = new double[td_arr.length];
        for(int i=0;i<td_arr.length;i++){
            Xi[i] = td_arr[i].getTrueAccelX();
            Yi[i] = td_arr[i].getTrueAccelY();
            Zi[i] = td_arr[i].getTrueAccelZ();
        }

        double[] XMom = countMoments(Xi);
        double[] YMom = countMoments(Yi);
        double[] ZMom = countMoments(Zi);

        //установим данные для возврата в классе
        m1=new double[]{XMom[0],YMom[0],ZMom[0]};
        // Index 4 is sigma, the square root of the binned variance, so getD returns a standard
        // deviation rather than the variance at index 1.
        m2=new double[]{XMom[4],YMom[4],ZMom[4]};
        as=new double[]{XMom[5],YMom[5],ZMom[5]};
        ex=new double[]{XMom[6],YMom[6],ZMom[6]};
    }

    public double[] getM(){return m1;}
    public double[] getD(){return m2;}
    public double[] getA(){return as;}
    public double[] getE(){return ex;}

    /**
     * The mean is exact, while the higher moments come from a histogram whose bins are intstep
     * wide, each weighted by its share of samples and placed at its midpoint.
     */
    private double[] countMoments(double[] Xi){
        double minAz=100;
        double maxAz=-100;
        double m1x=0;	//математическое ожидание
        //разбор массива

        ArrayList<Double> aZlist=new ArrayList<Double>();
        for(double pd:Xi){
            if (pd>maxAz) maxAz=pd;
            if (pd<minAz) minAz=pd;
            aZlist.add(pd);	//нужно для последующего разбора в массиве
            m1x+=pd; //для нахождения мат. ожидания
        }
        m1x/=aZlist.size();
        //algorithm
        double intstep;	//шаг интегрирования
        Double aZint;	//переменная для интегрирования
        double mi;

        // When all samples are equal the step would be zero, so a tiny step makes the bin count
        // ceil(0)+1 = 1 and every sample lands in that one bin.
        if ((maxAz-minAz)/5.0==0) intstep=0.00000001;
        else intstep=(maxAz-minAz)/5.0;

        double p_i[]=new double[(int)Math.ceil((maxAz-minAz)/intstep)+1];

        //все готово, не посчитана дисперсия
        int i=0;
        double dx=0;
        // Example: min 0 and max 10 give step 2 and bins [0,2) through [10,12); the last bin holds
        // the maximum, which the half-open test would otherwise drop.
        for (aZint=minAz;aZint<=maxAz;aZint+=intstep){
            mi=0;
            for(Double aZ:aZlist) mi+=(aZ>=aZint && aZ<aZint+intstep ? 1:0);
            p_i[i++]=mi/aZlist.size();
            dx+=Math.pow(aZint+intstep/2-m1x, 2)*p_i[i-1];
        }
        double sigma = Math.sqrt(dx);

        //count moments
        //m3
        double m3=0;
        int j=0;
        for (aZint=minAz;aZint<=maxAz;aZint+=intstep)
            m3+=Math.pow(aZint+intstep/2-m1x, 3)*p_i[j++];

        //m4
        double m4=0;
        j=0;
        for (aZint=minAz;aZint<=maxAz;aZint+=intstep)
            m4+=Math.pow(aZint+intstep/2-m1x, 4)*p_i[j++];

        //as
        double as=m3/Math.pow(sigma,3);
        //ex
        double ex=m4/Math.pow(sigma, 4)-3;

        // Order: mean, variance, third and fourth central moments, sigma, skewness, excess; the
        // constructor reads indices 0, 4, 5 and 6.
        double[] res = {m1x,dx,m3,m4,sigma,as,ex};
        return res;
    }

    static public Double sqr(double x){return x*x;}
}
